package ru.pelraro.mailbox.content;

/**
 * Base of every access check failure: data manager not ready, PIN, authorization, folder,
 * permission, activity state and unresolved folder. A plain instance is an unrecoverable access
 * error.
 */
public class AccessibilityException extends Exception {

    private static final long serialVersionUID = -1490237394271542436L;

    public AccessibilityException() {
        super();
    }

    public AccessibilityException(String detailMessage) {
        super(detailMessage);
    }

    public AccessibilityException(Throwable throwable) {
        super(throwable);
    }

    public AccessibilityException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
