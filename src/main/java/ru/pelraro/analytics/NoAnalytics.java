package ru.pelraro.analytics;

/**
 * Implemented by a screen whose events must not be reported: the analytics calls check for it.
 */
public interface NoAnalytics {
}
