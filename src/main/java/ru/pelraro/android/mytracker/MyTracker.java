package ru.pelraro.android.mytracker;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Static entry point of the tracker.<br>
 * Use it in every Activity of your application.<br>
 *
 * Add this code to the onResume method of all activities
 * <pre>
 * protected void onResume() {
 *     super.onResume();
 *
 *     // track app start
 *     {@link MyTracker}.onActivityResume(this);
 * }
 * </pre>
 */
public final class MyTracker {

    /**
     * Never changed in the code here; setEnabled writes the log flag instead, so isEnabled always
     * returns true.
     */
    private static boolean enabled = true;

    /**
     * Never set to true here, so isInitialized always returns false, even after init.
     */
    private static boolean initialized = false;

    private static Tracker defaultTracker;

    /**
     * Each call replaces the default tracker, and the old one is not stopped. No synchronization
     * is applied.
     */
    public static Tracker init(String appId, TrackerSettings settings, Context context) {
        defaultTracker = new TrackerImpl(appId, settings, context);
        defaultTracker.start();
        return defaultTracker;
    }

    /**
     * Call this when any activity resumed
     *
     * @param activity - current resumed activity
     */
    public static void onActivityResume(Activity activity) {
        // Calls made before init are only logged, and only when debug logging is on; the event is
        // lost.
        if (defaultTracker == null) {
            MyTrackerLog.debug("You should call MyTracker.initDefaultTracker method first");
        } else {
            defaultTracker.resume(activity);
        }
    }

    public static void trackEvent(Map<String,String> params) {
        if (defaultTracker == null) {
            MyTrackerLog.debug("You should call MyTracker.initDefaultTracker method first");
        } else {
            defaultTracker.trackEvent(params);
        }
    }

    /**
     * <p>Turns on detailed information into logs.</p>
     * Usage example:
     * <pre>
     * public class TestApplication extends Application {
     *     &#064;Override
     *     public void onCreate() {
     *         super.onCreate();
     *
     *         // On debug build track events with logs
     *         {@link MyTracker}.setEnabled(BuildConfig.DEBUG);
     *     }
     * }
     * </pre>
     *
     * @param enable Turns on detailed information into logs
     */
    public static synchronized void setEnabled(boolean enable) {
        // Only toggles debug output; the enabled flag read by isEnabled is left as it is.
        MyTrackerLog.debugEnabled = enable;
    }

    /**
     * Returns the enabled flag
     *
     * @return the enabled flag
     */
    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Call this when any activity pause
     *
     * @param activity - current paused activity
     */
    public static void onActivityPause(Activity activity) {
        if (defaultTracker == null) {
            MyTrackerLog.debug("You should call MyTracker.initDefaultTracker method first");
        } else {
            defaultTracker.pause(activity);
        }
    }

    public static void trackCustomEvent(Map<String,String> params) {
        if (defaultTracker == null) {
            MyTrackerLog.debug("You should call MyTracker.initDefaultTracker method first");
        } else {
            defaultTracker.trackCustomEvent(params);
        }
    }

    /**
     * Returns the initialized flag
     *
     * @return the initialized flag
     */
    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void trackDefaultEvent() {
        // A null map marks the default event; how it is handled is up to the tracker.
        MyTracker.trackEvent(null);
    }

    public static void trackCustomDefaultEvent() {
        MyTracker.trackCustomEvent(null);
    }

}
