/*
 * Defines the named fields a cache index can be queried by, each paired with a factory for its
 * selector type. Most fields pair with Equals selectors, and DATE pairs with a Between selector.
 * The constants are shared static instances, but each createIndexSelector call builds a new
 * selector, so callers never share selector state. toString gives the field's name.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Date;

public class CacheIndexField<T, S extends IndexSelector<T>> implements IndexField<T, S> {
    /**
     * Text, folder and flag fields all use an equality selector from the default factory.
     */
    public static final IndexField<String, Equals<String>> ACCOUNT = new CacheIndexField<String, Equals<String>>("ACCOUNT", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> THREAD = new CacheIndexField<String, Equals<String>>("THREAD", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> TO = new CacheIndexField<String, Equals<String>>("TO", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> FROM = new CacheIndexField<String, Equals<String>>("FROM", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> SUBJECT = new CacheIndexField<String, Equals<String>>("SUBJECT", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<String, Equals<String>> SNIPPET = new CacheIndexField<String, Equals<String>>("SNIPPET", new IndexSelectorDefaultFactory<String>());
    public static final IndexField<Long, Equals<Long>> FOLDER = new CacheIndexField<Long, Equals<Long>>("FOLDER", new IndexSelectorDefaultFactory<Long>());
    public static final IndexField<Boolean, Equals<Boolean>> IS_NEW = new CacheIndexField<Boolean, Equals<Boolean>>("IS_NEW", new IndexSelectorDefaultFactory<Boolean>());
    public static final IndexField<Boolean, Equals<Boolean>> IS_MARKED = new CacheIndexField<Boolean, Equals<Boolean>>("IS_MARKED", new IndexSelectorDefaultFactory<Boolean>());
    public static final IndexField<Boolean, Equals<Boolean>> HAS_ATTACH = new CacheIndexField<Boolean, Equals<Boolean>>("HAS_ATTACH", new IndexSelectorDefaultFactory<Boolean>());
    public static final IndexField<String, Equals<String>> BODY = new CacheIndexField<String, Equals<String>>("BODY", new IndexSelectorDefaultFactory<String>());
    /**
     * Uses a Between selector, which needs a Comparable type; Date compares to Date, so it
     * qualifies.
     */
    public static final IndexField<Date, Between<Date>> DATE = new CacheIndexField<Date, Between<Date>>("DATE", new IndexSelectorBetweenFactory<Date>());

    private final String mName;
    private final IndexSelectorFactory<T, S> mIndexSelectorFactory;

    public CacheIndexField(String name, IndexSelectorFactory<T, S> indexSelectorFactory) {
        mName = name;
        mIndexSelectorFactory = indexSelectorFactory;
    }

    @Override
    public String toString() {
        // Returns the name given at construction, such as "DATE" for the DATE constant.
        return mName;
    }

    @Override
    public S createIndexSelector() {
        // A new selector is created on every call, so two calls return two independent objects.
        return mIndexSelectorFactory.createIndexSelector();
    }

    /**
     * Lets each field choose its selector type while createIndexSelector stays generic.
     */
    private static interface IndexSelectorFactory<T, S extends IndexSelector<T>> {
        S createIndexSelector();
    }

    /**
     * The type bound T extends Comparable<T> limits range selectors to comparable values.
     */
    private static class IndexSelectorBetweenFactory<T extends Comparable<T>> implements IndexSelectorFactory<T, Between<T>> {

        @Override
        public Between<T> createIndexSelector() {
            return new Between<T>();
        }
    }

    private static class IndexSelectorDefaultFactory<T> implements IndexSelectorFactory<T, Equals<T>> {
        @Override
        public Equals<T> createIndexSelector() {
            return new Equals<T>();
        }
    }
}
