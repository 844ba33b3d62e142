package ru.pelraro.mailbox.content;

/**
 * Copies the fields that come from the server from one entity onto another, so that a stored
 * entity can be updated from a fresh one while it keeps its row identity.
 */
public interface EntityMapper<T> {

    void mapFrom(T source, T target);
}
