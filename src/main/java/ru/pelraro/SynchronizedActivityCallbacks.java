/*
 * Serializes every activity lifecycle callback and listener registration through this object's
 * monitor. Each call is then forwarded unchanged to a privately owned lifecycle tracker. Callers
 * on different threads therefore never run the tracker's methods at the same time.
 */
package ru.pelraro;

import android.app.Activity;
import android.os.Bundle;

public class SynchronizedActivityCallbacks implements ActivityTracker {

    /**
     * Created and owned here and never handed out, so every access to it goes through the
     * synchronized methods below.
     */
    private final ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        tracker.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        tracker.onActivityStarted(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        tracker.onActivityPaused(activity);
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    @Override
    public synchronized void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        tracker.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        tracker.onActivityDestroyed(activity);
    }

    @Override
    public synchronized void setListener(ActivityLifecycleTracker.BackgroundListener BackgroundListener) {
        tracker.setListener(BackgroundListener);
    }

    @Override
    public synchronized void register(ActivityLifecycleTracker.BackgroundListener listener) {
        tracker.register(listener);
    }

    @Override
    public synchronized boolean isActivityTracked(Activity activity) {
        return tracker.isActivityTracked(activity);
    }

    @Override
    public synchronized boolean isActivityExcluded(Activity activity) {
        return tracker.isActivityExcluded(activity);
    }

    @Override
    public synchronized boolean isTracking() {
        return tracker.isTracking();
    }
}
