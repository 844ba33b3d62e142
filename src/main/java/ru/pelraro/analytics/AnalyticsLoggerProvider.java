/*
 * Implemented by a Context that supplies its own analytics logger.
 */
package ru.pelraro.analytics;

public interface AnalyticsLoggerProvider {
    AnalyticsLogger getAnalyticsLogger();
}
