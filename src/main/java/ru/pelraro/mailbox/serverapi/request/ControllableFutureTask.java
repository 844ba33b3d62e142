/*
 * Future task that ties a command to the cache controller chosen for it. RequestArbitor calls
 * notifyStarted before dispatch, and the controller's finish hook fires once the task completes or
 * a caller returns from get. The task also carries its command so pools can inspect it, plus start
 * and finish timestamps set through package-private setters.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.BaseCommand;

class ControllableFutureTask<T> extends PrioritizedFutureTask<T> {
    private final BaseCommand<?, T> mCommand;
    /**
     * Not final because notifyFinished clears it, which lets the controller's finish hook run at
     * most once per task.
     */
    private RequestArbitor.CacheController mController;
    private final RequestArbitor.CompletionListener mApi;
    private long mStartTime = 0;
    private long mFinishTime = 0;

    public ControllableFutureTask(Callable<T> callable, BaseCommand<?, T> command
            , RequestArbitor.CacheController controller, RequestArbitor.CompletionListener api) {
        super(callable);
        this.mCommand = command;
        mController = controller;
        this.mApi = api;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return super.get();
        } finally {
            notifyFinished();
        }
    }

    @Override
    protected void done() {
        super.done();
        notifyFinished();
    }


    void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    void setFinishTime(long finishTime) {
        this.mFinishTime = finishTime;
    }

    public BaseCommand<?, T> getCommand() {
        return mCommand;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getFinishTime() {
        return mFinishTime;
    }

    public synchronized void notifyStarted() {
        if(mController != null) {
            mController.onCommandStarted(mCommand);
        }
    }

    /**
     * Synchronized together with the nulling below, so concurrent calls from done and get cannot
     * both reach onCommandFinished.
     */
    private synchronized void notifyFinished() {
        if(mController != null) {
            mController.onCommandFinished(mCommand, mApi);
            mController = null;
        }
    }



}
