package ru.pelraro.fragments.utils;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Callable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs a task on the main thread of the given context, after the current message has been
 * handled. Any exception the task throws goes to the task's error callback.
 */
@LogConfig(logLevel = Level.D, logTag = "TaskRunner")
public class TaskRunner {

    private static final Log LOG = Log.getLog(TaskRunner.class);

    private final Handler mHandler;

    private TaskRunner(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public static TaskRunner from(Context context) {
        return new TaskRunner(context);
    }

    public <T> Task<T> run(Callable<T> callable) {
        return new Task<T>(mHandler, callable);
    }

    /**
     * A task that is posted by {@link #start()}; without an error callback a failure is only
     * logged.
     */
    public static class Task<T> {

        private final Handler mHandler;
        private final Callable<T> mCallable;
        private Callback<Throwable, ?> mErrorCallback;

        Task(Handler handler, Callable<T> callable) {
            mHandler = handler;
            mCallable = callable;
        }

        public Task<T> onError(Callback<Throwable, ?> errorCallback) {
            mErrorCallback = errorCallback;
            return this;
        }

        public void start() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallable.call();
                    } catch (Exception e) {
                        LOG.e("Task failed", e);
                        if (mErrorCallback != null) {
                            mErrorCallback.call(e);
                        }
                    }
                }
            });
        }
    }
}
