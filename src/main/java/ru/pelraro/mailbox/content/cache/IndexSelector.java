package ru.pelraro.mailbox.content.cache;

/**
 * The condition a query puts on one indexed field; the index of the field selects the ids of the
 * items that meet it.
 */
public interface IndexSelector<T> {

    /**
     * True when a value of the field meets the condition.
     */
    boolean matches(T value);
}
