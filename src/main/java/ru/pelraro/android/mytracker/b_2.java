package ru.pelraro.android.mytracker;

import android.app.Activity;

import java.util.Collections;

/**
 * The application's calls into its bundled tracker: screens resumed and paused (sessions), and
 * the registration of a new mailbox.
 */
public final class b_2 {

    private b_2() {
    }

    /**
     * A screen was resumed.
     */
    public static void a(Activity activity) {
        MyTracker.onActivityResume(activity);
    }

    /**
     * A screen was paused.
     */
    public static void b(Activity activity) {
        MyTracker.onActivityPause(activity);
    }

    /**
     * A new mailbox was registered.
     */
    public static void d() {
        MyTracker.trackCustomEvent(Collections.singletonMap("event_name", "registration"));
    }
}
