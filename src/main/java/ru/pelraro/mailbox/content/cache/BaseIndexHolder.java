package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one index per indexed field; subclasses choose the fields and their kinds of index and
 * say which fields an item is filed under.
 */
public abstract class BaseIndexHolder<ID, T> implements IndexHolder<ID, T> {

    private final Map<IndexField<?, ?>, HashMapIndex<ID, T, ?>> mIndexMap =
            new LinkedHashMap<IndexField<?, ?>, HashMapIndex<ID, T, ?>>();

    protected Map<IndexField<?, ?>, HashMapIndex<ID, T, ?>> getIndexMap() {
        return mIndexMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> HashMapIndex<ID, T, V> getIndex(IndexField<V, ?> field) {
        return (HashMapIndex<ID, T, V>) mIndexMap.get(field);
    }

    protected <V> void addIndexedField(IndexField<V, ?> field, V value, T item) {
        HashMapIndex<ID, T, V> index = getIndex(field);
        if (index != null) {
            index.add(value, evaluate(item), item);
        }
    }

    protected <V> void removeFromIndexField(IndexField<V, ?> field, V value, T item) {
        HashMapIndex<ID, T, V> index = getIndex(field);
        if (index != null) {
            index.remove(value, evaluate(item));
        }
    }

    protected void removeFromIndexFieldById(IndexField<?, ?> field, Collection<ID> ids) {
        HashMapIndex<ID, T, ?> index = mIndexMap.get(field);
        if (index != null) {
            index.removeById(ids);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<ID> select(IndexField<?, ?> field, IndexSelector<?> selector) {
        HashMapIndex index = mIndexMap.get(field);
        return index == null ? null : (Set<ID>) index.select(selector);
    }

    @Override
    public void clear() {
        for (HashMapIndex<ID, T, ?> index : mIndexMap.values()) {
            index.clear();
        }
    }
}
