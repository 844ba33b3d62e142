package ru.pelraro.mailbox.content.cache;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * An index of a field with ordered values (dates): besides equality it selects a range of values
 * by walking only the part of the ordered map between the bounds.
 */
public class EqualsAndGreaterIndex<ID, T, V> extends HashMapIndex<ID, T, V> {

    @Override
    protected Map<V, Map<ID, T>> createValueMap() {
        return new TreeMap<V, Map<ID, T>>();
    }

    @Override
    protected HashMapIndex<ID, T, V> createEmpty() {
        return new EqualsAndGreaterIndex<ID, T, V>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<ID> select(IndexSelector<V> selector) {
        if (!(selector instanceof Between)) {
            return super.select(selector);
        }
        Between<?> between = (Between<?>) selector;
        NavigableMap<V, Map<ID, T>> values = (NavigableMap<V, Map<ID, T>>) getItemsByValue();
        NavigableMap<V, Map<ID, T>> range = values;
        if (between.getFrom() != null) {
            range = range.tailMap((V) between.getFrom(), true);
        }
        if (between.getTo() != null) {
            range = range.headMap((V) between.getTo(), true);
        }
        Set<ID> result = new LinkedHashSet<ID>();
        for (Map<ID, T> items : range.values()) {
            result.addAll(items.keySet());
        }
        return result;
    }
}
