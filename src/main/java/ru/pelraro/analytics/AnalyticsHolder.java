/*
 * Picks a context's analytics logger: the context if it is a provider, else its application
 * context, else one shared no-op logger.
 */
package ru.pelraro.analytics;

import android.content.Context;

public class AnalyticsHolder {
    private static AnalyticsLogger defaultLogger = new NoOpAnalyticsLogger();

    public static AnalyticsLogger getLogger(Context context) {
        if (context instanceof AnalyticsLoggerProvider) {
            return ((AnalyticsLoggerProvider) context).getAnalyticsLogger();
        } else if (context.getApplicationContext() instanceof AnalyticsLoggerProvider) {
            return ((AnalyticsLoggerProvider) context.getApplicationContext()).getAnalyticsLogger();
        }

        return defaultLogger;
    }
}
