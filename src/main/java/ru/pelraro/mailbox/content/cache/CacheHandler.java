/*
 * Applies batches of cache operations to one UpdatableIndexedObjectsCache. A message carries a
 * list of CacheOperationInfo in its obj field. Each entry names a CacheOperation constant, which
 * dispatches to the matching cache method using the arguments stored in that entry. Posted
 * messages are handled on the main thread through handleMessage, while sendMessageBlocking applies
 * a message on the caller's thread before returning. Which CacheOperationInfo constructor is used
 * decides which arguments are present, so it must match the operation.
 */
package ru.pelraro.mailbox.content.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CacheHandler", logLevel = Level.D)
public class CacheHandler extends Handler {
    /**
     * The single cache that every operation of every message is applied to.
     */
    final UpdatableIndexedObjectsCache mUiCache;

    public CacheHandler(UpdatableIndexedObjectsCache uiCache) {
        // Bound to the main looper, so queued messages are handled on the main thread whichever
        // thread created this handler.
        super(Looper.getMainLooper());
        mUiCache = uiCache;
    }

    /**
     * Обработать сообщение в текущем потоке и вернуть управление, когда оно будет обработано.
     *
     * @param msg сообщение со списком операций над кешем.
     */
    public void sendMessageBlocking(Message msg) {
        // The message queue is skipped here, so these operations can be applied before messages
        // that were posted earlier and are still waiting.
        performCoherence(msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        performCoherence(msg);
    }

    @SuppressWarnings("unchecked")
    private void performCoherence(Message msg) {
        // msg.obj must be a List of CacheOperationInfo; any other type fails with
        // ClassCastException, and a null obj fails when the loop starts.
        List<CacheOperationInfo> operationInfoList = (List<CacheOperationInfo>) msg.obj;
        // Entries run in list order, so a list of LOCK_NOTIFICATION, PUT, PUT, UNLOCK_NOTIFICATION
        // applies both puts between the lock and the unlock.
        for (CacheOperationInfo operationInfo : operationInfoList) {
            operationInfo.getCacheOperation().handle(operationInfo, mUiCache);
        }
    }

    /**
     * Each constant wraps its own handler, and handle below forwards to it, so adding an operation
     * means adding a constant with its handler.
     */
    public enum CacheOperation {
        PUT(new CacheOperationHandler() {
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                // Needs objectHolder, so the entry must be built with one of the two constructors
                // that take a CacheObjectHolder.
                cache.put(operationInfo.clazz, operationInfo.objectHolder.getId(), operationInfo.objectHolder.getItem());
            }

        }), REMOVE(new CacheOperationHandler() {
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                cache.remove(operationInfo.clazz, operationInfo.objectHolder.getId());
            }
        }), CHANGE_ID(new CacheOperationHandler() {
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                // newId is only set by the four-argument constructor; other constructors leave it
                // null here.
                cache.updateId(operationInfo.clazz, operationInfo.objectHolder.getId(), operationInfo.newId);
            }
        }), CLEAR(new CacheOperationHandler() {
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                // Uses only clazz; CLEAR_ALL and the notification lock operations use no
                // arguments, so the one-argument constructor is enough for them.
                cache.clear(operationInfo.clazz);
            }
        }), CLEAR_ALL(new CacheOperationHandler() {
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                cache.clearAll();
            }
        }), UPDATE(new CacheOperationHandler() {
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                cache.update(operationInfo.clazz, operationInfo.getObjectHolder());
            }
        }), LOCK_NOTIFICATION(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                cache.lockNotification();
            }
        }), UNLOCK_NOTIFICATION(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                cache.unLockNotification();
            }


        }), INDEX_COPY(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
                // Needs the indexHolder, which only the constructor taking an IndexHolder sets.
                cache.updateIndex(operationInfo.getClazz(), operationInfo.getIndexHolder());
            }
        });


        private final CacheOperationHandler mCacheOperationHandler;

        private CacheOperation(CacheOperationHandler cacheOperationHandler) {
            mCacheOperationHandler = cacheOperationHandler;
        }

        public <T, ID>  void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache) {
            mCacheOperationHandler.handle(operationInfo, cache);
        }

        private static abstract class CacheOperationHandler {
            public abstract <T, ID> void handle(CacheOperationInfo<T, ID> operationInfo, UpdatableIndexedObjectsCache cache);
        }
    }

    /**
     * Each instance is immutable; fields its constructor does not take stay null.
     */
    public static class CacheOperationInfo <T, ID> {
        private final CacheObjectHolder<ID, T> objectHolder;
        private final CacheOperation cacheOperation;
        private final Class<T> clazz;
        private final ID newId;
        private final IndexHolder<ID, T> indexHolder;

        /**
         * Sets newId alongside the holder, for CHANGE_ID.
         */
        public CacheOperationInfo(CacheOperation cacheOperation,
                                  CacheObjectHolder<ID, T> objectHolder,
                                  ID newId,
                                  Class<T> clazz) {
            this.objectHolder = objectHolder;
            this.cacheOperation = cacheOperation;
            this.newId = newId;
            this.clazz = clazz;
            this.indexHolder = null;
        }

        public CacheOperationInfo(CacheOperation cacheOperation, CacheObjectHolder<ID, T> objectHolder, Class<T> clazz) {
            this.cacheOperation = cacheOperation;
            this.clazz = clazz;
            this.objectHolder = objectHolder;
            this.newId = null;
            this.indexHolder = null;
        }

        /**
         * Sets only the index holder and class, for INDEX_COPY.
         */
        public CacheOperationInfo(CacheOperation cacheOperation, Class<T> clazz, IndexHolder<ID, T> holder) {
            this.cacheOperation = cacheOperation;
            this.clazz = clazz;
            this.objectHolder = null;
            this.newId = null;
            this.indexHolder = holder;
        }

        /**
         * Only the operation is set, for operations that read no argument.
         */
        public CacheOperationInfo(CacheOperation cacheOperation) {
            this.cacheOperation = cacheOperation;
            this.clazz = null;
            this.objectHolder = null;
            this.newId = null;
            this.indexHolder = null;
        }

        @Nullable
        public CacheObjectHolder<ID, T> getObjectHolder() { return objectHolder; }

        @Nullable
        public Class<T> getClazz() {
            return clazz;
        }

        @Nullable
        public IndexHolder<ID, T> getIndexHolder() {
            return indexHolder;
        }

        public CacheOperation getCacheOperation() {
            return cacheOperation;
        }

        public ID getNewId() {
            return this.newId;
        }
    }

}
