package ru.pelraro.mailbox.content.cache;

/**
 * A field of the cached entities that has an index; it makes the selector a query puts on it.
 */
public interface IndexField<T, S extends IndexSelector<T>> {

    S createIndexSelector();
}
