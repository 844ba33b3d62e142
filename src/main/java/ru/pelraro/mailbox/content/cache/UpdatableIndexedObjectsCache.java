package ru.pelraro.mailbox.content.cache;

import com.j256.ormlite.dao.ObjectCache;

/**
 * An object cache (as ORMLite's DAOs use one) that is also told of entities changed in place and
 * of indexes rebuilt elsewhere, and whose change notices can be held back for a batch.
 */
public interface UpdatableIndexedObjectsCache extends ObjectCache {

    <T, ID> void update(Class<T> clazz, CacheObjectHolder<ID, T> holder);

    <T, ID> void updateIndex(Class<T> clazz, IndexHolder<ID, T> indexHolder);

    void lockNotification();

    void unLockNotification();
}
