/*
 * Keeps cache items in memory in a HashMap keyed by ID. getElements filters the values with a
 * SelectCondition and returns the matches in their natural order. Change and invalidation
 * notifications are forwarded to the ResourceObservable. The UriBuilder overloads skip the
 * notification when the mailbox context has no profile.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.Cache;

public class SimpleCacheImpl<T extends Comparable<T>, ID> implements Cache<T, ID> {

    /**
     * Predicate that getElements uses to pick values.
     */
    public static interface SelectCondition<T> {
        boolean suits(T t);
    }

    public interface UriBuilder {
        Uri getUri();
    }

    private final ResourceObservable mResourceObservable;
    private final MailboxContext mContext;
    /**
     * Putting an existing key replaces its value; getting a missing key returns null.
     */
    private Map<ID, T> mItems;

    public SimpleCacheImpl(MailboxContext context, ResourceObservable resourceObservable) {
        mResourceObservable = resourceObservable;
        mContext = context;
        mItems = new HashMap<ID, T>();
    }

    private ResourceObservable getResourceObservable() {
        return mResourceObservable;
    }

    @Override
    public void put(ID key, T item) {
        mItems.put(key, item);
    }

    @Override
    public T get(ID key) {
        return mItems.get(key);
    }

    @Override
    public void remove(ID key) {
        mItems.remove(key);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public void update(T item) {
    }

    /**
     * Subclasses get the live map, not a copy.
     */
    protected Map<ID, T> getItems() {
        return mItems;
    }

    /**
     * HashMap iteration order is unspecified, so the matches are sorted by natural ordering; for
     * example, matching values 3, 1, 2 come back as [1, 2, 3], and no matches give an empty list.
     */
    public List<T> getElements(SelectCondition<T> condition) {
        List<T> result = new ArrayList<T>();
        for (Map.Entry<ID, T> entry : mItems.entrySet()) {
            T value = entry.getValue();
            if (condition.suits(value)) {
                result.add(value);
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public void lockNotification() {
    }

    @Override
    public void unLockNotification() {
    }

    protected void notifyResourceChanged(UriBuilder resource) {
        // With no profile the notification is skipped and the UriBuilder is never asked for a URI.
        if (mContext.getProfile() != null) {
            notifyResourceChanged(resource.getUri());
        }
    }

    protected void notifyResourceInvalidated(UriBuilder resource) {
        if (mContext.getProfile() != null) {
            notifyResourceInvalidated(resource.getUri());
        }
    }

    protected void notifyResourceChanged(Uri resource) {
        getResourceObservable().notifyResourceChanged(resource);
    }

    protected void notifyResourceInvalidated(Uri resource) {
        getResourceObservable().notifyResourceInvalidated(resource);
    }

    public MailboxContext getContext() {
        return mContext;
    }
}
