package ru.pelraro.mailbox.content.cache;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The entities the screens show, held in memory on the main thread: accounts, folders, filters,
 * message headers, threads and the configuration. It is filled with what the database commands
 * read and write (see {@link BufferedObjectCache}), and each per-entity cache tells the observers
 * of its content URI when it changed.
 */
@LogConfig(logLevel = Level.D, logTag = "MailCache")
public class MailCache implements UpdatableIndexedObjectsCache {

    private final SimpleCacheImpl<MailboxProfile, String> mAccountsCache;
    private final FoldersCache mFoldersCache;
    private final FiltersCache mFiltersCache;
    private final MailMessageCacheMap mMailHeadersCache;
    private final MailThreadsCache mMailThreadsCache;
    private final MailThreadRepresentationCache mMailThreadRepresentationCache;
    private final ConfigurationContentCache mConfigurationCache;
    private final Map<Class<?>, Cache<?, ?>> mCaches = new LinkedHashMap<Class<?>, Cache<?, ?>>();

    public MailCache(MailboxContext context, ResourceObservable resourceObservable) {
        mAccountsCache = new AccountsCache(context, resourceObservable);
        mFoldersCache = new FoldersCache(context, resourceObservable);
        mFiltersCache = new FiltersCache(context, resourceObservable);
        mMailHeadersCache = new MailMessageCacheMap(context, resourceObservable, mFoldersCache);
        mMailThreadsCache = new MailThreadsCache(context, resourceObservable);
        mMailThreadRepresentationCache = new MailThreadRepresentationCache(context, resourceObservable);
        mConfigurationCache = new ConfigurationContentCache(context, resourceObservable);
        mCaches.put(MailboxProfile.class, mAccountsCache);
        mCaches.put(MailBoxFolder.class, mFoldersCache);
        mCaches.put(Filter.class, mFiltersCache);
        mCaches.put(MailMessage.class, mMailHeadersCache);
        mCaches.put(MailThread.class, mMailThreadsCache);
        mCaches.put(MailThreadRepresentation.class, mMailThreadRepresentationCache);
        mCaches.put(ConfigurationContent.class, mConfigurationCache);
    }

    /**
     * The entity classes this cache keeps; their DAOs report to it.
     */
    public Collection<Class<?>> getCachedClasses() {
        return Collections.unmodifiableSet(mCaches.keySet());
    }

    public SimpleCacheImpl<MailboxProfile, String> getAccountsCache() {
        return mAccountsCache;
    }

    public FoldersCache getFoldersCache() {
        return mFoldersCache;
    }

    public FiltersCache getFiltersCache() {
        return mFiltersCache;
    }

    public MailMessageCacheMap getMailHeadersCache() {
        return mMailHeadersCache;
    }

    public MailThreadsCache getMailThreadsCache() {
        return mMailThreadsCache;
    }

    public MailThreadRepresentationCache getMailThreadRepresentationCache() {
        return mMailThreadRepresentationCache;
    }

    @SuppressWarnings("unchecked")
    private <T, ID> Cache<T, ID> cacheOf(Class<T> clazz) {
        return (Cache<T, ID>) mCaches.get(clazz);
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID id) {
        Cache<T, ID> cache = cacheOf(clazz);
        return cache != null && id != null ? cache.get(id) : null;
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        Cache<T, ID> cache = cacheOf(clazz);
        if (cache != null && id != null) {
            cache.put(id, data);
        }
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        Cache<T, ID> cache = cacheOf(clazz);
        if (cache != null && id != null) {
            cache.remove(id);
        }
    }

    @Override
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Cache<T, ID> cache = cacheOf(clazz);
        if (cache == null) {
            return null;
        }
        T item = cache.get(oldId);
        if (item != null) {
            cache.remove(oldId);
            cache.put(newId, item);
        }
        return item;
    }

    @Override
    public <T, ID> void update(Class<T> clazz, CacheObjectHolder<ID, T> holder) {
        Cache<T, ID> cache = cacheOf(clazz);
        if (cache != null && holder != null) {
            if (cache.get(holder.getId()) == null) {
                cache.put(holder.getId(), holder.getItem());
            } else {
                cache.update(holder.getItem());
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T, ID> void updateIndex(Class<T> clazz, IndexHolder<ID, T> indexHolder) {
        Cache<?, ?> cache = mCaches.get(clazz);
        if (cache instanceof BaseIndexedCache) {
            ((BaseIndexedCache) cache).setIndexHolder(indexHolder);
        }
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        Cache<T, Object> cache = cacheOf(clazz);
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void clearAll() {
        for (Cache<?, ?> cache : mCaches.values()) {
            cache.clear();
        }
    }

    /**
     * Only the message caches are emptied: accounts, folders and settings stay.
     */
    public void clear() {
        mMailHeadersCache.clear();
        mMailThreadRepresentationCache.clear();
        mMailThreadsCache.clear();
    }

    @Override
    public <T> int size(Class<T> clazz) {
        Cache<T, Object> cache = cacheOf(clazz);
        return cache != null ? cache.size() : 0;
    }

    @Override
    public int sizeAll() {
        int size = 0;
        for (Cache<?, ?> cache : mCaches.values()) {
            size += cache.size();
        }
        return size;
    }

    @Override
    public void lockNotification() {
        for (Cache<?, ?> cache : mCaches.values()) {
            cache.lockNotification();
        }
    }

    @Override
    public void unLockNotification() {
        for (Cache<?, ?> cache : mCaches.values()) {
            cache.unLockNotification();
        }
    }

    private static class AccountsCache extends BufferedCacheImpl<MailboxProfile, String> {

        AccountsCache(MailboxContext context, ResourceObservable resourceObservable) {
            super(context, resourceObservable);
        }

        @Override
        protected void notifyChanged() {
            notifyResourceChanged(MailboxProfile.getContentUri());
        }
    }

    /**
     * Threads by row id; {@link #get(String)} finds one by its server id in the current account.
     */
    public static class MailThreadsCache extends BufferedCacheImpl<MailThread, Integer> {

        MailThreadsCache(MailboxContext context, ResourceObservable resourceObservable) {
            super(context, resourceObservable);
        }

        public synchronized MailThread get(String threadId) {
            MailboxProfile profile = getContext().getProfile();
            if (threadId == null || profile == null) {
                return null;
            }
            for (MailThread thread : getItems().values()) {
                if (threadId.equals(thread.getId()) && profile.getLogin().equals(thread.getAccountName())) {
                    return thread;
                }
            }
            return null;
        }

        @Override
        protected void notifyChanged() {
            notifyResourceChanged(new UriBuilder() {
                @Override
                public Uri getUri() {
                    return MailThreadRepresentation.getContentUri(getContext().getProfile().getLogin());
                }
            });
        }
    }

    /**
     * The representations of threads in folders, indexed by account and folder.
     */
    public static class MailThreadRepresentationCache extends BaseIndexedCache<MailThreadRepresentation, Integer> {

        MailThreadRepresentationCache(MailboxContext context, ResourceObservable resourceObservable) {
            super(context, resourceObservable, new RepresentationIndexHolder());
        }

        @Override
        protected void notifyChanged() {
            notifyResourceChanged(new UriBuilder() {
                @Override
                public Uri getUri() {
                    return MailThreadRepresentation.getContentUri(getContext().getProfile().getLogin());
                }
            });
        }
    }

    static class RepresentationIndexHolder extends BaseIndexHolder<Integer, MailThreadRepresentation> {

        RepresentationIndexHolder() {
            getIndexMap().put(CacheIndexField.ACCOUNT, new HashMapIndex<Integer, MailThreadRepresentation, String>());
            getIndexMap().put(CacheIndexField.FOLDER, new HashMapIndex<Integer, MailThreadRepresentation, Long>());
            getIndexMap().put(CacheIndexField.THREAD, new HashMapIndex<Integer, MailThreadRepresentation, String>());
        }

        @Override
        public void put(MailThreadRepresentation item) {
            if (item.getGeneratedId() == null) {
                return;
            }
            addIndexedField(CacheIndexField.ACCOUNT, item.getAccountName(), item);
            addIndexedField(CacheIndexField.FOLDER, item.getFolderId(), item);
            if (item.getMailThread() != null) {
                addIndexedField(CacheIndexField.THREAD, item.getMailThread().getId(), item);
            }
        }

        @Override
        public void update(Collection<CacheObjectHolder<Integer, MailThreadRepresentation>> items) {
            List<Integer> ids = new ArrayList<Integer>();
            for (CacheObjectHolder<Integer, MailThreadRepresentation> holder : items) {
                ids.add(holder.getId());
            }
            removeById(ids);
            for (CacheObjectHolder<Integer, MailThreadRepresentation> holder : items) {
                put(holder.getItem());
            }
        }

        @Override
        public void remove(MailThreadRepresentation item) {
            if (item.getGeneratedId() != null) {
                removeById(Collections.singletonList(item.getGeneratedId()));
            }
        }

        @Override
        public void removeById(Collection<Integer> ids) {
            removeFromIndexFieldById(CacheIndexField.ACCOUNT, ids);
            removeFromIndexFieldById(CacheIndexField.FOLDER, ids);
            removeFromIndexFieldById(CacheIndexField.THREAD, ids);
        }

        @Override
        public IndexHolder<Integer, MailThreadRepresentation> copy() {
            RepresentationIndexHolder copy = new RepresentationIndexHolder();
            copy.getIndexMap().put(CacheIndexField.ACCOUNT, getIndex(CacheIndexField.ACCOUNT).copy());
            copy.getIndexMap().put(CacheIndexField.FOLDER, getIndex(CacheIndexField.FOLDER).copy());
            copy.getIndexMap().put(CacheIndexField.THREAD, getIndex(CacheIndexField.THREAD).copy());
            return copy;
        }

        @Override
        public Integer evaluate(MailThreadRepresentation item) {
            return item.getGeneratedId();
        }
    }
}
