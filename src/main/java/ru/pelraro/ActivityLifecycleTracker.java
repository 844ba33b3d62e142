package ru.pelraro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows the lifecycle of the app's activities: which are started (on screen) and which are
 * resumed, and when the app as a whole goes to the background (its last started activity stops)
 * or comes back (its first activity starts). The background listener hears of both; an activity
 * that implements {@link ResumeCallbacks} gets {@link ResumeCallbacks#onResumed()} when it is the
 * one resumed as the app comes back, and {@link ResumeCallbacks#onPaused()} when it is the last
 * one stopped as the app leaves.
 * Not thread safe; {@link SynchronizedActivityCallbacks} serializes its calls.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Hears when the app goes to the background and when it comes back to the foreground.
     */
    public interface BackgroundListener {
        void onBackground(Activity activity);

        void onForeground(Activity activity);
    }

    /**
     * App-wide resume and pause, delivered to the activity on top.
     */
    public interface ResumeCallbacks {
        void onResumed();

        void onPaused();
    }

    private final Set<Activity> mStarted = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final Set<Activity> mResumed = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private BackgroundListener mListener;
    private final List<BackgroundListener> mRegistered = new ArrayList<>();
    private boolean mAppResumePending = true;
    private boolean mChangingConfigurations;

    /**
     * Sets the one replaceable listener; a later call replaces it.
     */
    public void setListener(BackgroundListener listener) {
        mListener = listener;
    }

    /**
     * Adds a listener that stays beside the one setListener sets.
     */
    public void register(BackgroundListener listener) {
        if (!mRegistered.contains(listener)) {
            mRegistered.add(listener);
        }
    }

    private List<BackgroundListener> listeners() {
        List<BackgroundListener> all = new ArrayList<>(mRegistered);
        if (mListener != null) {
            all.add(0, mListener);
        }
        return all;
    }

    /**
     * True while the app is in the foreground, i.e. at least one of its activities is started.
     */
    public boolean isTracking() {
        return !mStarted.isEmpty();
    }

    /**
     * True when the activity is started and not stopped yet: it is on screen.
     */
    public boolean isActivityTracked(Activity activity) {
        return mStarted.contains(activity);
    }

    /**
     * True when the activity is resumed and not paused yet.
     */
    public boolean isActivityExcluded(Activity activity) {
        return mResumed.contains(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean wasInBackground = mStarted.isEmpty();
        mStarted.add(activity);
        if (wasInBackground && mChangingConfigurations) {
            mChangingConfigurations = false;
        } else if (wasInBackground) {
            mAppResumePending = true;
            for (BackgroundListener listener : listeners()) {
                listener.onForeground(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumed.add(activity);
        if (mAppResumePending) {
            mAppResumePending = false;
            if (activity instanceof ResumeCallbacks) {
                ((ResumeCallbacks) activity).onResumed();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumed.remove(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStarted.remove(activity) && mStarted.isEmpty()) {
            // A configuration change stops and restarts the same activity: that is no leaving.
            if (activity.isChangingConfigurations()) {
                mChangingConfigurations = true;
                return;
            }
            if (activity instanceof ResumeCallbacks) {
                ((ResumeCallbacks) activity).onPaused();
            }
            for (BackgroundListener listener : listeners()) {
                listener.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mStarted.remove(activity);
        mResumed.remove(activity);
    }
}
