/*
 * Thread pool for network commands that reports each finished command to analytics and brackets
 * every cacheable command's run with calls on a shared connection-class object. beforeExecute and
 * afterExecute test the runnable: only a ControllableFutureTask whose command class carries
 * CacheableCommand triggers those calls. Plain runnables and other commands pass straight to the
 * parent hooks. Analytics parameters start from the parent's getParams, then add the request name,
 * duration, bandwidth class and device age.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CacheableCommand;

public class NetworkThreadPool extends MonitoredThreadPool {

    /**
     * Obtained once per pool from a static factory and used only by beforeExecute and
     * afterExecute.
     */
    private final com.facebook.network.connectionclass.c connectionClassManager = com.facebook.network.connectionclass.c.a();


    public NetworkThreadPool(Context context, int corePoolSize, int maximumPoolSize,
                             long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String name) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, name);
    }

    @Analytics
    @Override
    protected void onCommandFinished() {
        super.onCommandFinished();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        // Copied first, so the keys put below replace any parent entries that have the same name.
        params.putAll(getParams());
        params.put("request_name", String.valueOf(getCommandName()));
        DurationFormatter durationFormatter = new DurationFormatter("100");
        params.put("time", String.valueOf(durationFormatter.format(getDuration())));
        boolean condition = durationFormatter.isEnabled();
        params.put("Network class", String.valueOf(getBandwidthQuality()));
        params.put("Device Age", String.valueOf(getDeviceAge()));
        // As in the database pool, logging is skipped for a NullContextWrapper or when the
        // formatter's isEnabled is true.
        if (!(context instanceof NullContextWrapper) && !condition) {
            AnalyticsHolder.getLogger(context).logEvent("Network_Request_Event", params);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (r instanceof ControllableFutureTask<?> && isNetworkRequest((ControllableFutureTask<?>) r)) {
            connectionClassManager.b();
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (r instanceof ControllableFutureTask<?> && isNetworkRequest((ControllableFutureTask<?>) r)) {
            connectionClassManager.c();
        }
        super.afterExecute(r, t);
    }

    private boolean isNetworkRequest(ControllableFutureTask<?> r) {
        ControllableFutureTask<?> controllableFutureTask = r;
        BaseCommand<?,?> command = controllableFutureTask.getCommand();
        // Uses getAnnotation on the command's runtime class, so a command counts as a network
        // request only by this annotation, not by the pool it was sent to.
        return command.getClass().getAnnotation(CacheableCommand.class) != null;
    }
}
