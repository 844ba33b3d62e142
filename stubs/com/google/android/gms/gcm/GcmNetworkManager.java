/*
 * Stand-in for Google Play services' GcmNetworkManager (play-services-gcm is not served). There
 * is no Play services scheduler here: a one-off task is handed to its service at once, and a
 * periodic task is kept as scheduled until it is cancelled.
 */
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GcmNetworkManager {
    private static GcmNetworkManager sInstance;

    private final Context mContext;
    private final Map<String, Task> mScheduled = new HashMap<String, Task>();

    private GcmNetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager(context);
        }
        return sInstance;
    }

    public synchronized void schedule(Task task) {
        if (task instanceof PeriodicTask) {
            mScheduled.put(key(task.getTag(), task.getServiceName()), task);
            return;
        }
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setComponent(new ComponentName(mContext, task.getServiceName()))
                .putExtra("tag", task.getTag())
                .putExtra("extras", task.getExtras());
        mContext.startService(intent);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        mScheduled.remove(key(tag, service.getName()));
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Task> it = mScheduled.values().iterator(); it.hasNext(); ) {
            if (service.getName().equals(it.next().getServiceName())) {
                it.remove();
            }
        }
    }

    private static String key(String tag, String serviceName) {
        return serviceName + "/" + tag;
    }
}
