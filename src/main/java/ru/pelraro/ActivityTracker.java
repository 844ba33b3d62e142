package ru.pelraro;

import android.app.Activity;
import android.app.Application;

/**
 * Lifecycle callbacks that also report whether tracking is on and whether an activity is tracked
 * or excluded.
 */
public interface ActivityTracker extends Application.ActivityLifecycleCallbacks{
    void setListener(ActivityLifecycleTracker.BackgroundListener listener);

    /**
     * Adds a background listener beside the one {@link #setListener} sets.
     */
    void register(ActivityLifecycleTracker.BackgroundListener listener);

    boolean isTracking();

    boolean isActivityTracked(Activity activity);

    boolean isActivityExcluded(Activity activity);
}
