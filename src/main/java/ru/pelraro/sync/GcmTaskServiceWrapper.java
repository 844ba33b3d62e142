/*
 * Adds a manual run path to GcmTaskService. An intent with the RUN_TASK_MANUAL action is not
 * handed to the library; instead it is rebuilt into TaskParams from its tag and extras and
 * submitted to the RequestArbitor, where RunTaskCommand calls the subclass's onRunTask. Any other
 * intent, including null, goes to the superclass.
 */
package ru.pelraro.sync;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public abstract class GcmTaskServiceWrapper extends GcmTaskService {

    private class RunTaskCommand extends BaseCommand<TaskParams, Integer> {
        private RunTaskCommand(final TaskParams taskParams) {
            super(taskParams);
        }

        @Override
        protected Integer onExecute() {
            return runTask();
        }

        protected Integer runTask() {
            return GcmTaskServiceWrapper.this.onRunTask(getParams());
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final int status;
        if (intent != null && "ru.pelraro.RUN_TASK_MANUAL".equals(intent.getAction())) {
            if (intent.getExtras() == null || !intent.getExtras().containsKey("ru.pelraro.RUN_TASK_MANUAL.TAG") || !intent.getExtras().containsKey("ru.pelraro.RUN_TASK_MANUAL.EXTRAS")) {
                // Both the tag and the extras bundle are required; a manual intent lacking either
                // fails here instead of running with missing parameters.
                throw new IllegalArgumentException("Malformed Intent");
            }
            final String tag = intent.getExtras().getString("ru.pelraro.RUN_TASK_MANUAL.TAG");
            final Bundle extras = intent.getExtras().getBundle("ru.pelraro.RUN_TASK_MANUAL.EXTRAS");
            final RequestArbitor arbitor = Locator.from(this).locate(RequestArbitor.class);
            arbitor.submit(new RunTaskCommand(new TaskParams(tag, extras)));
            // The service stops for this start id right after submitting, without waiting for the
            // command, and asks not to be restarted.
            stopSelf(startId);
            status = START_NOT_STICKY;
        } else {
            status = super.onStartCommand(intent, flags, startId);
        }
        return status;
    }
}
