package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Set;

/**
 * The indexes of one cache: it files each item under the values of its indexed fields, and
 * answers which item ids meet the selector of a field.
 */
public interface IndexHolder<ID, T> {

    void put(T item);

    void update(Collection<CacheObjectHolder<ID, T>> items);

    void remove(T item);

    void removeById(Collection<ID> ids);

    void clear();

    IndexHolder<ID, T> copy();

    /**
     * The id an item is cached and indexed under.
     */
    ID evaluate(T item);

    <V> HashMapIndex<ID, T, V> getIndex(IndexField<V, ?> field);

    /**
     * The ids of the items whose value of the field meets the selector; null when the field has
     * no index here.
     */
    Set<ID> select(IndexField<?, ?> field, IndexSelector<?> selector);
}
