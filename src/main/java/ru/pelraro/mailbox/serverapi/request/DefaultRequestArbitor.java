/*
 * Extends the request arbitor so that both ways of adding work first check that the caller is on
 * the Android main thread. A single command arrives through execute3 and a batch through execute2.
 * A call from any other thread throws IllegalStateException, and scheduling is left to the
 * superclass only after the check passes.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;
import android.os.Looper;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;

public class DefaultRequestArbitor extends RequestArbitor {

    public DefaultRequestArbitor(Context context, ExecutorProvider... executorProviders) {
        super(context, executorProviders);
    }

    @Override
    public void execute3(BaseCommand cmd, CommandCompleteListener2 commandCompleteListener2) {
        checkQueues();
        super.execute3(cmd, commandCompleteListener2);
    }

    @Override
    public void execute2(BatchCommand commandsGroup, CommandCompleteListener2 commandCompleteListener2, SingleCommandCallback commandCompleteCallback) {
        checkQueues();
        super.execute2(commandsGroup, commandCompleteListener2, commandCompleteCallback);
    }

    /**
     * Runs before delegation in both execute methods, so a call from the wrong thread fails before
     * the superclass sees the command or listener.
     */
    private void checkQueues() {
        // Tasks may only be added from the main thread
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("RequestArbitor.addTask() should be called only from UI thread");
        }
    }
}
