/*
 * Future task with a mutable priority and at most one listener. setPriority changes the value
 * silently, while update also reports the change to the listener so whatever orders tasks by
 * priority can react.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.pelraro.util.Priority;
import ru.pelraro.util.PriorityListener;
import ru.pelraro.util.PriorityRunnable;

public class PrioritizedFutureTask<T> extends FutureTask<T> implements PriorityRunnable {
    /**
     * Tasks start at MEDIUM until setPriority or update changes them.
     */
    private Priority mPriority = Priority.MEDIUM;
    private PriorityListener<PriorityRunnable> mListener;

    public PrioritizedFutureTask(Callable<T> callable) {
        super(callable);
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public void update(Priority to) {
        Priority from = mPriority;
        mPriority = to;
        if(mListener != null) {
            // Passes the previous priority; the new one is already readable through getPriority.
            mListener.onPriorityUpdated(from, this);
        }
    }

    @Override
    public void setPriorityUpdateListener(PriorityListener<PriorityRunnable> listener) {
        mListener = listener;
    }

    @Override
    public void removePriorityUpdateListener(PriorityListener<PriorityRunnable> listener) {
        // Clears the listener only when the given one equals the current one, so removing a stale
        // listener leaves a newer one in place.
        if(mListener != null && mListener.equals(listener)) {
            mListener = null;
        }
    }
}
