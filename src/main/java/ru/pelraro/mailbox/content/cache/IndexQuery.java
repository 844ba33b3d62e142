package ru.pelraro.mailbox.content.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query on the indexes of a cache. Values given twice for one field of a group widen its
 * selector: andNot(FOLDER, 1).andNot(FOLDER, 2) leaves out both folders.
 */
public class IndexQuery implements Query<IndexField<?, ?>> {

    private final Map<IndexField<?, ?>, IndexSelector<?>> mAndParams;
    private final Map<IndexField<?, ?>, IndexSelector<?>> mAndNotParams;
    private final Map<IndexField<?, ?>, IndexSelector<?>> mOrParams;
    private final Map<IndexField<?, ?>, IndexSelector<?>> mOrNotParams;
    private final int mOffset;
    private final int mLimit;

    private IndexQuery(Builder builder) {
        mAndParams = Collections.unmodifiableMap(new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>(builder.mAndParams));
        mAndNotParams = Collections.unmodifiableMap(new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>(builder.mAndNotParams));
        mOrParams = Collections.unmodifiableMap(new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>(builder.mOrParams));
        mOrNotParams = Collections.unmodifiableMap(new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>(builder.mOrNotParams));
        mOffset = builder.mOffset;
        mLimit = builder.mLimit;
    }

    @Override
    public Map<IndexField<?, ?>, IndexSelector<?>> getAndParams() {
        return mAndParams;
    }

    @Override
    public Map<IndexField<?, ?>, IndexSelector<?>> getAndNotParams() {
        return mAndNotParams;
    }

    @Override
    public Map<IndexField<?, ?>, IndexSelector<?>> getOrParams() {
        return mOrParams;
    }

    @Override
    public Map<IndexField<?, ?>, IndexSelector<?>> getOrNotParams() {
        return mOrNotParams;
    }

    @Override
    public int getOffset() {
        return mOffset;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    @Override
    public String toString() {
        return "IndexQuery{and=" + mAndParams + ", andNot=" + mAndNotParams + ", or=" + mOrParams
                + ", orNot=" + mOrNotParams + ", offset=" + mOffset + ", limit=" + mLimit + "}";
    }

    public static class Builder {

        private final Map<IndexField<?, ?>, IndexSelector<?>> mAndParams = new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>();
        private final Map<IndexField<?, ?>, IndexSelector<?>> mAndNotParams = new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>();
        private final Map<IndexField<?, ?>, IndexSelector<?>> mOrParams = new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>();
        private final Map<IndexField<?, ?>, IndexSelector<?>> mOrNotParams = new LinkedHashMap<IndexField<?, ?>, IndexSelector<?>>();
        private int mOffset;
        private int mLimit;

        public Builder() {
        }

        public <V> Builder(IndexField<V, Equals<V>> field, V value) {
            and(field, value);
        }

        @SuppressWarnings("unchecked")
        private static <V> void addEquals(Map<IndexField<?, ?>, IndexSelector<?>> group, IndexField<V, Equals<V>> field, V value) {
            Equals<V> selector = (Equals<V>) group.get(field);
            if (selector == null) {
                selector = field.createIndexSelector();
                group.put(field, selector);
            }
            selector.add(value);
        }

        public <V> Builder and(IndexField<V, Equals<V>> field, V value) {
            addEquals(mAndParams, field, value);
            return this;
        }

        public <V> Builder andNot(IndexField<V, Equals<V>> field, V value) {
            addEquals(mAndNotParams, field, value);
            return this;
        }

        public <V> Builder or(IndexField<V, Equals<V>> field, V value) {
            addEquals(mOrParams, field, value);
            return this;
        }

        public <V> Builder orNot(IndexField<V, Equals<V>> field, V value) {
            addEquals(mOrNotParams, field, value);
            return this;
        }

        public <V extends Comparable<V>> Builder andBetween(IndexField<V, Between<V>> field, V from, V to) {
            Between<V> selector = field.createIndexSelector();
            selector.set(from, to);
            mAndParams.put(field, selector);
            return this;
        }

        public Builder offset(int offset) {
            mOffset = offset;
            return this;
        }

        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        public IndexQuery build() {
            return new IndexQuery(this);
        }
    }
}
