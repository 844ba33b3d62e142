package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Index of one field: for each value of the field, the items (by id) that have it. Equality is
 * looked up directly; any other selector walks the values.
 */
public class HashMapIndex<ID, T, V> {

    private final Map<V, Map<ID, T>> mItemsByValue;
    private final Map<ID, Set<V>> mValuesById = new HashMap<ID, Set<V>>();

    public HashMapIndex() {
        mItemsByValue = createValueMap();
    }

    protected Map<V, Map<ID, T>> createValueMap() {
        return new HashMap<V, Map<ID, T>>();
    }

    /**
     * A new empty index of the same kind, for {@link #copy()}.
     */
    protected HashMapIndex<ID, T, V> createEmpty() {
        return new HashMapIndex<ID, T, V>();
    }

    protected Map<V, Map<ID, T>> getItemsByValue() {
        return mItemsByValue;
    }

    /**
     * The keys the value is filed under; a text index files a text under each of its words.
     */
    protected Collection<V> keysOf(V value) {
        return Collections.singleton(value);
    }

    public synchronized void add(V value, ID id, T item) {
        if (value == null || id == null) {
            return;
        }
        for (V key : keysOf(value)) {
            Map<ID, T> items = mItemsByValue.get(key);
            if (items == null) {
                items = new LinkedHashMap<ID, T>();
                mItemsByValue.put(key, items);
            }
            items.put(id, item);
            Set<V> values = mValuesById.get(id);
            if (values == null) {
                values = new HashSet<V>();
                mValuesById.put(id, values);
            }
            values.add(key);
        }
    }

    public synchronized void remove(V value, ID id) {
        if (value == null || id == null) {
            return;
        }
        for (V key : keysOf(value)) {
            removeEntry(key, id);
            Set<V> values = mValuesById.get(id);
            if (values != null) {
                values.remove(key);
                if (values.isEmpty()) {
                    mValuesById.remove(id);
                }
            }
        }
    }

    private void removeEntry(V key, ID id) {
        Map<ID, T> items = mItemsByValue.get(key);
        if (items != null) {
            items.remove(id);
            if (items.isEmpty()) {
                mItemsByValue.remove(key);
            }
        }
    }

    public synchronized void removeById(Collection<ID> ids) {
        for (ID id : ids) {
            Set<V> values = mValuesById.remove(id);
            if (values != null) {
                for (V key : values) {
                    removeEntry(key, id);
                }
            }
        }
    }

    /**
     * The items filed exactly under the value, in the order they were added; null when none.
     */
    public synchronized List<T> get(V value) {
        Map<ID, T> items = mItemsByValue.get(value);
        return items == null || items.isEmpty() ? null : new ArrayList<T>(items.values());
    }

    /**
     * The ids of the items whose value meets the selector.
     */
    public synchronized Set<ID> select(IndexSelector<V> selector) {
        Set<ID> result = new LinkedHashSet<ID>();
        if (selector instanceof Equals) {
            for (V value : ((Equals<V>) selector).getValues()) {
                for (V key : keysOf(value)) {
                    collect(key, result);
                }
            }
        } else {
            for (Map.Entry<V, Map<ID, T>> entry : mItemsByValue.entrySet()) {
                if (selector.matches(entry.getKey())) {
                    result.addAll(entry.getValue().keySet());
                }
            }
        }
        return result;
    }

    protected void collect(V key, Set<ID> result) {
        Map<ID, T> items = mItemsByValue.get(key);
        if (items != null) {
            result.addAll(items.keySet());
        }
    }

    public synchronized void clear() {
        mItemsByValue.clear();
        mValuesById.clear();
    }

    /**
     * An independent index with the same entries (the items themselves are shared).
     */
    public synchronized HashMapIndex<ID, T, V> copy() {
        HashMapIndex<ID, T, V> copy = createEmpty();
        for (Map.Entry<V, Map<ID, T>> entry : mItemsByValue.entrySet()) {
            copy.mItemsByValue.put(entry.getKey(), new LinkedHashMap<ID, T>(entry.getValue()));
        }
        for (Map.Entry<ID, Set<V>> entry : mValuesById.entrySet()) {
            copy.mValuesById.put(entry.getKey(), new HashSet<V>(entry.getValue()));
        }
        return copy;
    }
}
