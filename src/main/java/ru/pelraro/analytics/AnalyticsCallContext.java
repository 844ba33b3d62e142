package ru.pelraro.analytics;

/**
 * Implemented by a context that is already inside an analytics call: events asked for from such a
 * context are not reported again.
 */
public interface AnalyticsCallContext {
}
