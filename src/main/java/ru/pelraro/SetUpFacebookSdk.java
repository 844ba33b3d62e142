/*
 * Initializes the Facebook SDK after installing a bounded thread pool sized from the CPU count, so
 * SDK work runs on those threads and task failures and rejections are dropped silently.
 */
package ru.pelraro;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SetUpFacebookSdk implements MailApplication.ApplicationInitializer {
    @Override public void initialize(MailApplication application) {
        com.facebook.FacebookSdk.setExecutor(createExecutor());
        com.facebook.FacebookSdk.sdkInitialize(application.getApplicationContext());
    }

    private Executor createExecutor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        LinkedBlockingQueue<Runnable> requestQueue = new LinkedBlockingQueue<>(128);
        RejectedExecutionHandler rejectedExecutionHandler = new NoOpRejectionHandler();
        // With 4 cores: 5 core threads, at most 9, a 128-slot queue, and extra threads exit after
        // 1 idle second. Work fills the core threads, then the queue, then 4 more threads, so the
        // 138th pending task reaches the rejection handler.
        return new BoundedThreadPoolExecutor(cpuCount + 1, cpuCount * 2 + 1, 1, TimeUnit.SECONDS,
                requestQueue, rejectedExecutionHandler);
    }

    /**
     * Drops rejected tasks without running or reporting them.
     */
    private static class NoOpRejectionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        }
    }

    // Wraps every task and swallows exceptions thrown while submitting it
    private static class BoundedThreadPoolExecutor extends ThreadPoolExecutor {

        public BoundedThreadPoolExecutor(int poolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> requestQueue, RejectedExecutionHandler rejectedExecutionHandler) {
            super(poolSize, maxPoolSize, keepAliveTime, timeUnit, requestQueue, rejectedExecutionHandler);
        }

        @Override
        public void execute(Runnable command) {
            try {
                // Each command is wrapped before submission, so exceptions it throws while running
                // are also caught, inside the worker.
                super.execute(new RunnableWrapper(command));
            } catch (RuntimeException e) {
            }
        }
    }

    private static final class RunnableWrapper implements Runnable {

        private final Runnable mWrapped;

        private RunnableWrapper(Runnable wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public void run() {
            try {
                // Catching Throwable keeps any task failure, an Error included, from reaching the
                // pool's worker loop or the thread's uncaught-exception handler.
                mWrapped.run();
            } catch (Throwable t) {
                // do nothing
            }
        }
    }
}
