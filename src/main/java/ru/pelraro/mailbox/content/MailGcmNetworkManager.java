/*
 * Schedules background tasks on one of two schedulers and keeps the other one clear of them. The
 * constructor checks the installed package's version code. If that check passes, the
 * GcmNetworkManager-backed scheduler becomes the master; otherwise the AlarmManager and
 * startService scheduler does. Scheduling goes to the master and cancels the same tag on the
 * slave, so a task set up before the master changed does not keep running on the other mechanism.
 * Cancel calls go to both schedulers.
 */
package ru.pelraro.mailbox.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailGcmNetworkManager")
public class MailGcmNetworkManager {

    /**
     * Lowest accepted versionCode of the package checked in playServicesOk; installs below it
     * choose the direct-intent path.
     */
    private static final int MIN_SUPPORTED_VERSION_OF_PLAY_SERVICES = 9452000;

    private final Scheduler mMasterScheduler;
    private final Scheduler mSlaveScheduler;

    public MailGcmNetworkManager(Context context) {
        // The decision is made once per instance. Both schedulers always exist, because the slave
        // is still needed for cancellation.
        if (playServicesOk(context)) {
            mMasterScheduler = new GcmNetworkManagerScheduler(context);
            mSlaveScheduler = new DirectIntentScheduler(context);
        } else {
            mMasterScheduler = new DirectIntentScheduler(context);
            mSlaveScheduler = new GcmNetworkManagerScheduler(context);
        }
    }

    private boolean playServicesOk(Context context) {
        // A null package info, as well as a version code under the threshold, counts as not ok.
        PackageInfo packageInfo = (PackageInfo) PackageRequests.createPackageRequests(context)
                .getPackageInfo("com.google.android.gms", 0)
                .onErrorReturn(null)
                .get();
        return packageInfo != null && packageInfo.versionCode >= MIN_SUPPORTED_VERSION_OF_PLAY_SERVICES;
    }

    /**
     * Order matters: the task is added on the master first, and only then removed from the slave
     * by tag and service class.
     */
    public void schedule(PeriodicTask periodicTask) {
        mMasterScheduler.schedule(periodicTask);
        // drop the same task from the slave scheduler
        mSlaveScheduler.cancelTask(periodicTask.getTag(), extractServiceClass(periodicTask));
    }

    public void schedule(OneoffTask task) {
        mMasterScheduler.schedule(task);
        mSlaveScheduler.cancelTask(task.getTag(), extractServiceClass(task));
    }

    /**
     * Cancels on both, since the task may have been scheduled under either master choice.
     */
    public void cancelTask(String tag, Class<? extends GcmTaskService> serviceClass) {
        mMasterScheduler.cancelTask(tag, serviceClass);
        mSlaveScheduler.cancelTask(tag, serviceClass);
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> serviceClass) {
        mMasterScheduler.cancelAllTasks(serviceClass);
        mSlaveScheduler.cancelAllTasks(serviceClass);
    }

    /**
     * Resolves the task's service name by reflection. A missing class is rethrown unchecked, and
     * asSubclass throws ClassCastException when the class is not a GcmTaskService.
     */
    protected static Class<? extends GcmTaskService> extractServiceClass(Task task) {
        try {
            return Class.forName(task.getServiceName()).asSubclass(GcmTaskService.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Scheduler {

        void schedule(PeriodicTask periodicTask);

        void schedule(OneoffTask task);

        void cancelTask(String tag, Class<? extends GcmTaskService> serviceClass);

        void cancelAllTasks(Class<? extends GcmTaskService> serviceClass);
    }

    public static class GcmNetworkManagerScheduler implements Scheduler {
        @NonNull
        private final GcmNetworkManager mOriginNetworkManager;

        public GcmNetworkManagerScheduler(Context context) {
            mOriginNetworkManager = GcmNetworkManager.getInstance(context);
        }

        @Override
        public void schedule(PeriodicTask periodicTask) {
            mOriginNetworkManager.schedule(periodicTask);
        }

        @Override
        public void schedule(OneoffTask task) {
            mOriginNetworkManager.schedule(task);
        }

        @Override
        public void cancelTask(String tag, Class<? extends GcmTaskService> serviceClass) {
            mOriginNetworkManager.cancelTask(tag, serviceClass);
        }

        @Override
        public void cancelAllTasks(Class<? extends GcmTaskService> serviceClass) {
            mOriginNetworkManager.cancelAllTasks(serviceClass);
        }
    }

    public static class DirectIntentScheduler implements Scheduler {

        private final Context mContext;

        public DirectIntentScheduler(Context context) {
            this.mContext = context;
        }

        @Override
        public void schedule(PeriodicTask periodicTask) {
            // A non-positive period cancels any existing alarm for this service and runs the task
            // once now. Otherwise a repeating wakeup alarm is set starting now, with the period
            // given in seconds and turned into milliseconds: a period of 3600 becomes 3,600,000
            // ms.
            Intent singleRunIntent = createSingleRunIntent(periodicTask);
            long period = periodicTask.getPeriod();
            PendingIntent intent = newPendingIntent(singleRunIntent);
            if (period <= 0) {
                getAlarmManager().cancel(intent);
                mContext.startService(singleRunIntent);
            } else {
                getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(), period * 1000L, intent);
            }
        }

        @Override
        public void schedule(OneoffTask task) {
            Intent singleRunIntent = createSingleRunIntent(task);
            mContext.startService(singleRunIntent);
        }

        @Override
        public void cancelTask(String tag, Class<? extends GcmTaskService> serviceClass) {
            // PendingIntents are matched by action and component, not by extras, so the tag is
            // ignored: this cancels the service's alarm exactly as cancelAllTasks does.
            getAlarmManager().cancel(newPendingIntent(newActionRunIntent(serviceClass)));
        }

        @Override
        public void cancelAllTasks(Class<? extends GcmTaskService> serviceClass) {
            getAlarmManager().cancel(newPendingIntent(newActionRunIntent(serviceClass)));
        }

        @NonNull
        private PendingIntent newPendingIntent(Intent intent) {
            // Request code 0 and no flags, so each service class maps to a single PendingIntent
            // slot.
            return PendingIntent.getService(mContext, 0, intent, 0);
        }

        @NonNull
        private Intent newActionRunIntent(Class<?> aClass) {
            Intent intent = new Intent(mContext, aClass);
            intent.setAction("ru.pelraro.RUN_TASK_MANUAL");
            return intent;
        }

        @NonNull
        private Intent createSingleRunIntent(Task periodicTask) {
            // The service reads the tag and the extras back from these two keys, under the shared
            // manual-run action.
            Intent singleRunIntent = newActionRunIntent(extractServiceClass(periodicTask));
            singleRunIntent.putExtra("ru.pelraro.RUN_TASK_MANUAL.EXTRAS", periodicTask.getExtras());
            singleRunIntent.putExtra("ru.pelraro.RUN_TASK_MANUAL.TAG", periodicTask.getTag());
            return singleRunIntent;
        }

        @NonNull
        private AlarmManager getAlarmManager() {
            return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
    }
}
