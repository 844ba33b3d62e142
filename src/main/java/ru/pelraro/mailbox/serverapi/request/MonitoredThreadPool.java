/*
 * Thread pool that names its worker threads with a prefix and a counter and times each
 * ControllableFutureTask it runs. beforeExecute refreshes AndroidVersion data and stamps the start
 * time; afterExecute stamps the finish time. For a LoggableCommand, afterExecute then stores the
 * command, its logger name and the duration in fields and calls onCommandFinished. Subclasses
 * override that hook and read those values through the protected getters, along with network id,
 * bandwidth quality and device year. The fields are shared by all worker threads and hold only the
 * most recently finished command.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.cmd.LoggableCommand;
import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.util.AndroidVersion;

public class MonitoredThreadPool extends ThreadPoolExecutor {

    private final Context context;

    /**
     * Milliseconds between the task's start and finish stamps, taken from
     * System.currentTimeMillis; 0 until a LoggableCommand finishes.
     */
    private long duration;
    private String commandName;
    private LoggableCommand command;

    public MonitoredThreadPool(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                               TimeUnit unit, BlockingQueue<Runnable> workQueue, String threadPrefix) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(threadPrefix));
        this.context = context.getApplicationContext();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        AndroidVersion.refresh(context);
        super.beforeExecute(t, r);

        // Only ControllableFutureTask instances are timed; other runnables pass through without
        // stamps.
        if (r instanceof ControllableFutureTask) {
            ControllableFutureTask command = (ControllableFutureTask) r;
            command.setStartTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof ControllableFutureTask) {
            ControllableFutureTask command = (ControllableFutureTask) r;
            command.setFinishTime(System.currentTimeMillis());
            if (command.getCommand() instanceof LoggableCommand) {
                this.command = (LoggableCommand) command.getCommand();
                this.commandName = this.command.getNameForEventLogger();
                // Example: a start stamp of 1000 and a finish stamp of 1250 give a duration of 250
                // ms.
                this.duration = command.getFinishTime() - command.getStartTime();
                // Runs on the worker thread that executed the task, right after the fields are
                // set, so an override reads values for this command.
                onCommandFinished();
            }
        }
    }

    /**
     * Empty by default; the getters below are meant to be read from an override of this hook.
     */
    protected void onCommandFinished() {
    }

    protected String getCommandName() {
        return commandName;
    }

    protected Long getDuration() {
        return duration;
    }

    /**
     * Must be called only after a LoggableCommand has finished, such as from onCommandFinished,
     * because command is null until then.
     */
    protected Map<String, String> getParams() {
        return command.getParamsForLogger();
    }

    protected Context getContext() {
        return context;
    }

    protected String getCurrentNetworkId() {
        // A network id of -1 becomes an empty string; any other id becomes its decimal text, e.g.
        // 3 gives "3".
        return AndroidVersion.getNetworkId() == -1 ? "" : String.valueOf(AndroidVersion.getNetworkId());
    }

    protected String getBandwidthQuality() {
        return ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name();
    }

    /**
     * The device's year (AndroidVersion), by which the age of the device is told.
     */
    protected int getDeviceAge() {
        return AndroidVersion.getDeviceYear();
    }

    /**
     * Names threads prefix#0, prefix#1 and so on; the AtomicInteger keeps the numbers distinct
     * when threads are created concurrently.
     */
    private static class NamedThreadFactory implements ThreadFactory {

        private final String prefix;
        private final AtomicInteger counter = new AtomicInteger(0);

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, prefix + "#" + counter.getAndIncrement());
        }
    }
}
