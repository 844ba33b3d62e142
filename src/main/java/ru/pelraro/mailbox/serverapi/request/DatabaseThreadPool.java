/*
 * Thread pool that reports each finished database command to analytics after the parent's own
 * bookkeeping. Each report carries the command name, the formatted duration, the network bandwidth
 * class and the device age.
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

public class DatabaseThreadPool extends MonitoredThreadPool {
    public DatabaseThreadPool(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, String name) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, name);
    }

    @Analytics
    @Override
    protected void onCommandFinished() {
        super.onCommandFinished();
        Context context = getContext();
        // LinkedHashMap keeps the parameters in insertion order for the logged event.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("database_name", String.valueOf(getCommandName()));
        DurationFormatter durationFormatter = new DurationFormatter("10");
        params.put("time", String.valueOf(durationFormatter.format(getDuration())));
        // The event is sent only when the formatter reports isEnabled as false and the context is
        // a real one rather than a NullContextWrapper.
        boolean condition = durationFormatter.isEnabled();
        params.put("Network class", String.valueOf(getBandwidthQuality()));
        params.put("Device Age", String.valueOf(getDeviceAge()));
        if (!(context instanceof NullContextWrapper) && !condition) {
            AnalyticsHolder.getLogger(context).logEvent("Database_Event", params);
        }
    }
}
