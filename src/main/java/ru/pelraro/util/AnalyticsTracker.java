package ru.pelraro.util;

import android.content.Context;

import java.util.Map;

/**
 * One outside analytics service that the application's analytics logger
 * ({@link ru.pelraro.analytics.AnalyticsTracker}) reports to.
 */
public abstract class AnalyticsTracker {

    /**
     * Called when a screen of the application becomes visible.
     */
    public abstract void onStart(Context context);

    /**
     * Called when a screen of the application stops being visible.
     */
    public abstract void onStop(Context context);

    /**
     * Reports one event with its parameters.
     */
    public abstract void trackEvent(String eventName, Map<String, String> params);
}
