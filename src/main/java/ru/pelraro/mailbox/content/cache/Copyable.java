package ru.pelraro.mailbox.content.cache;

/**
 * An object that can give an independent copy of itself, so that a cached instance is never
 * changed through a copy handed out.
 */
public interface Copyable<T> {

    T copy();
}
