package ru.pelraro.util;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.serverapi.request.DatabaseThreadPool;
import ru.pelraro.mailbox.serverapi.request.MonitoredThreadPool;
import ru.pelraro.mailbox.serverapi.request.NetworkThreadPool;

/**
 * Makes the thread pools of the command pools: network pools sample the bandwidth and report
 * their commands, database pools report theirs, named pools only name their threads. Each pool
 * keeps the given number of threads and queues the rest of the work in order.
 */
public final class ExecutorFactory {
    private static final long KEEP_ALIVE_SECONDS = 60;
    private static final int DEFAULT_THREADS = 2;

    private ExecutorFactory() {
    }

    public static ExecutorService createNetworkExecutor(Context context, int threads) {
        return new NetworkThreadPool(context, threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), "Network");
    }

    public static ExecutorService createExecutor(Context context, int threads) {
        return new DatabaseThreadPool(context, threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), "Database");
    }

    public static ExecutorService createNamedExecutor(Context context, int threads, String name) {
        return new MonitoredThreadPool(context, threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), name);
    }

    public static ExecutorService createDefaultExecutor(Context context) {
        return createNamedExecutor(context, DEFAULT_THREADS, "Executor");
    }
}
