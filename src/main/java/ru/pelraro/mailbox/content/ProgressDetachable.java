/*
 * Posts progress values through an Android Handler and hands them to onProgressUpdate only while a
 * target is attached. The target is transient, so after deserialization it stays null until
 * onAttach, and updates are dropped until then.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public abstract class ProgressDetachable<V, T> extends Handler implements Serializable, ProgressObserver<T>, Detachable<V> {

    private static final long serialVersionUID = -6980638825227485495L;

    private static final int PROGRESS = 1;

    private transient V mProgressTarget;

    public ProgressDetachable(V progressTarget) {
        mProgressTarget = progressTarget;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PROGRESS && mProgressTarget != null) {
            onProgressUpdate((T) msg.obj);
        }
    }

    @Override
    public void updateProgress(T progress) {
        // Drops any update still queued so only the newest progress value is delivered.
        if (hasMessages(PROGRESS)) {
            removeMessages(PROGRESS);
        }
        sendMessage(obtainMessage(PROGRESS, progress));
    }

    @Override
    public void onDetach() {
        mProgressTarget = null;
    }

    @Override
    public void onAttach(V target) {
        mProgressTarget = target;
    }

    protected V getProgressTarget() {
        return mProgressTarget;
    }

    /**
     * Called on the handler's thread while a target is attached, with the latest progress.
     *
     * @param progress progress to update
     */
    protected abstract void onProgressUpdate(T progress);
}
