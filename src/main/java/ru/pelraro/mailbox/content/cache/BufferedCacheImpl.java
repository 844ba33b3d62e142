/*
 * Queues each put, update and remove as an operation in a per-instance buffer instead of applying
 * it at once. When the buffer commits, it replays the queued operations in list order against this
 * cache through the protected *Internal methods, which reach the superclass cache directly. It
 * then calls notifyChanged once for the whole batch. lockNotification and unLockNotification go
 * straight to the buffer, so the buffer decides when queued operations are committed.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BufferedCacheImpl", logLevel = Level.V)
public abstract class BufferedCacheImpl <T extends Comparable<T>, ID> extends SimpleCacheImpl<T, ID> {
    /**
     * Owned by this instance; its operations receive this cache as their parameter, so a replayed
     * operation never needs a reference of its own.
     */
    private final CacheOperationsBuffer mOperationsBuffer = new CacheOperationsBuffer();

    public BufferedCacheImpl(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable);
    }

    @Override
    public void lockNotification() {
        mOperationsBuffer.lockNotification();
    }

    @Override
    public void unLockNotification() {
        mOperationsBuffer.unLockNotification();
    }

    @Override
    public void put(final ID id, final T item) {
        // The anonymous operation captures id and item, so the values stored are the ones given at
        // call time, even though they are applied later.
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> parameter) {
                parameter.putInternal(id, item);
            }
        });
    }

    /**
     * Replay must come through here rather than put, because put is overridden to enqueue, and
     * calling it during a commit would only queue the same operation again.
     */
    protected void putInternal(ID id, T item) {
        super.put(id, item);
    }

    @Override
    public void update(final T item) {
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> parameter) {
                parameter.updateInternal(item);
            }
        });
    }

    protected void updateInternal(T item) {
        super.update(item);
    }

    @Override
    public void remove(final ID id) {
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> parameter) {
                parameter.removeInternal(id);
            }
        });
    }

    protected void removeInternal(ID id) {
        super.remove(id);
    }

    /**
     * Called once after all operations of a non-empty commit have been applied, so one batch of
     * three puts yields one notification, not three.
     */
    protected abstract void notifyChanged();

    private class CacheOperationsBuffer extends OperationsBuffer<BufferedCacheImpl<T, ID>> {
        @Override
        protected void commitOperations(final List<Operation<BufferedCacheImpl<T, ID>>> operations) {
            boolean shouldNotify = false;
            // An empty batch runs no operations and sends no notification.
            if (!operations.isEmpty()) {
                shouldNotify = true;
                for (Operation<BufferedCacheImpl<T, ID>> operation: operations) {
                    operation.handle(BufferedCacheImpl.this);
                }
            }
            if (shouldNotify) {
                notifyChanged();
            }
        }
    }


}
