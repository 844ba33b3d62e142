package ru.pelraro.mailbox.content;

/**
 * An action that runs through the access checks of the data manager; each failed check is thrown
 * as an {@link AccessibilityException} and reported to the holder by {@link SimpleAccessor}.
 */
public interface AccessibilityAction {

    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
