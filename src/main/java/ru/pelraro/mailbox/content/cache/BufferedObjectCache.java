package ru.pelraro.mailbox.content.cache;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The object cache of the DAOs, used on the database threads. It keeps every entity the DAOs read
 * or write, so that a row read twice gives the same instance, and passes each change on, in
 * batches, to the cache of the main thread through a {@link CacheHandler}.
 */
@LogConfig(logLevel = Level.D, logTag = "BufferedObjectCache")
public class BufferedObjectCache implements UpdatableIndexedObjectsCache {

    private final Map<Class<?>, Map<Object, Object>> mItems = new ConcurrentHashMap<Class<?>, Map<Object, Object>>();
    private final CacheHandler mHandler;
    private final List<CacheHandler.CacheOperationInfo> mPending = new ArrayList<CacheHandler.CacheOperationInfo>();
    private boolean mFlushPosted;

    private final Runnable mFlush = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public BufferedObjectCache(UpdatableIndexedObjectsCache uiCache) {
        mHandler = new CacheHandler(uiCache);
    }

    private Map<Object, Object> itemsOf(Class<?> clazz) {
        Map<Object, Object> items = mItems.get(clazz);
        if (items == null) {
            items = new ConcurrentHashMap<Object, Object>();
            Map<Object, Object> old = ((ConcurrentHashMap<Class<?>, Map<Object, Object>>) mItems).putIfAbsent(clazz, items);
            if (old != null) {
                items = old;
            }
        }
        return items;
    }

    private void enqueue(CacheHandler.CacheOperationInfo<?, ?> operation) {
        synchronized (mPending) {
            mPending.add(operation);
            if (mFlushPosted) {
                return;
            }
            mFlushPosted = true;
        }
        mHandler.post(mFlush);
    }

    /**
     * Applies the pending changes to the main thread cache as one batch, so its observers hear of
     * them once.
     */
    void flush() {
        List<CacheHandler.CacheOperationInfo> operations = new ArrayList<CacheHandler.CacheOperationInfo>();
        operations.add(new CacheHandler.CacheOperationInfo(CacheHandler.CacheOperation.LOCK_NOTIFICATION));
        synchronized (mPending) {
            operations.addAll(mPending);
            mPending.clear();
            mFlushPosted = false;
        }
        operations.add(new CacheHandler.CacheOperationInfo(CacheHandler.CacheOperation.UNLOCK_NOTIFICATION));
        mHandler.sendMessageBlocking(Message.obtain(mHandler, 0, operations));
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        itemsOf(clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T get(Class<T> clazz, ID id) {
        return id != null ? (T) itemsOf(clazz).get(id) : null;
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        if (id == null || data == null) {
            return;
        }
        itemsOf(clazz).put(id, data);
        enqueue(new CacheHandler.CacheOperationInfo<T, ID>(CacheHandler.CacheOperation.PUT,
                new CacheObjectHolder<ID, T>(id, data), clazz));
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        if (id == null) {
            return;
        }
        itemsOf(clazz).remove(id);
        enqueue(new CacheHandler.CacheOperationInfo<T, ID>(CacheHandler.CacheOperation.REMOVE,
                new CacheObjectHolder<ID, T>(id, null), clazz));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Map<Object, Object> items = itemsOf(clazz);
        T item = (T) items.remove(oldId);
        if (item != null) {
            items.put(newId, item);
            enqueue(new CacheHandler.CacheOperationInfo<T, ID>(CacheHandler.CacheOperation.CHANGE_ID,
                    new CacheObjectHolder<ID, T>(oldId, item), newId, clazz));
        }
        return item;
    }

    @Override
    public <T, ID> void update(Class<T> clazz, CacheObjectHolder<ID, T> holder) {
        itemsOf(clazz).put(holder.getId(), holder.getItem());
        enqueue(new CacheHandler.CacheOperationInfo<T, ID>(CacheHandler.CacheOperation.UPDATE, holder, clazz));
    }

    @Override
    public <T, ID> void updateIndex(Class<T> clazz, IndexHolder<ID, T> indexHolder) {
        enqueue(new CacheHandler.CacheOperationInfo<T, ID>(CacheHandler.CacheOperation.INDEX_COPY, clazz, indexHolder));
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        itemsOf(clazz).clear();
        enqueue(new CacheHandler.CacheOperationInfo<T, Object>(CacheHandler.CacheOperation.CLEAR, null, clazz));
    }

    @Override
    public void clearAll() {
        mItems.clear();
        enqueue(new CacheHandler.CacheOperationInfo<Object, Object>(CacheHandler.CacheOperation.CLEAR_ALL));
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return itemsOf(clazz).size();
    }

    @Override
    public int sizeAll() {
        int size = 0;
        for (Map<Object, Object> items : mItems.values()) {
            size += items.size();
        }
        return size;
    }

    @Override
    public void lockNotification() {
        enqueue(new CacheHandler.CacheOperationInfo<Object, Object>(CacheHandler.CacheOperation.LOCK_NOTIFICATION));
    }

    @Override
    public void unLockNotification() {
        enqueue(new CacheHandler.CacheOperationInfo<Object, Object>(CacheHandler.CacheOperation.UNLOCK_NOTIFICATION));
    }
}
