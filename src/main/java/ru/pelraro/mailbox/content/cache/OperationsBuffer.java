package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects operations while notifications are locked and commits them together when the last
 * lock is released; without a lock each operation is committed at once.
 */
public abstract class OperationsBuffer<P> {

    /**
     * One deferred change, applied to the parameter when committed.
     */
    public interface Operation<P> {
        void handle(P parameter);
    }

    private final List<Operation<P>> mPending = new ArrayList<Operation<P>>();
    private int mLocks;

    public void add(Operation<P> operation) {
        List<Operation<P>> toCommit = null;
        synchronized (this) {
            if (mLocks > 0) {
                mPending.add(operation);
            } else {
                toCommit = Collections.singletonList(operation);
            }
        }
        if (toCommit != null) {
            commitOperations(toCommit);
        }
    }

    public synchronized void lockNotification() {
        mLocks++;
    }

    public void unLockNotification() {
        List<Operation<P>> toCommit = null;
        synchronized (this) {
            if (mLocks > 0) {
                mLocks--;
            }
            if (mLocks == 0 && !mPending.isEmpty()) {
                toCommit = new ArrayList<Operation<P>>(mPending);
                mPending.clear();
            }
        }
        if (toCommit != null) {
            commitOperations(toCommit);
        }
    }

    protected abstract void commitOperations(List<Operation<P>> operations);
}
