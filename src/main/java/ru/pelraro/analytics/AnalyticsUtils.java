package ru.pelraro.analytics;

import android.content.Context;

/**
 * Static access to the application's analytics logger.
 */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    public static AnalyticsLogger getLogger(Context context) {
        return AnalyticsHolder.getLogger(context);
    }
}
