/*
 * Runs its async task on one executor thread that all instances share, so these tasks run one at a
 * time in the order they are submitted.
 */
package ru.pelraro.mailbox.cmd;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "QueuedAsyncTaskCmd")
public class QueuedAsyncTaskCommand extends AsyncCommand2 {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public QueuedAsyncTaskCommand(BaseCommand<?, ?> command) {
        super(command);
    }

    @Override
    protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            // SecurityException and IllegalArgumentException are ignored here, so the caller gets
            // no error.
            task.executeOnExecutor(EXECUTOR, params);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }
}
