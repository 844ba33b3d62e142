/*
 * Implements every AnalyticsLogger call as an empty method, so callers can log unconditionally
 * when no real logger exists.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

public class NoOpAnalyticsLogger implements AnalyticsLogger {

    @Override
    public void startSession(Context context) {
    }

    @Override
    public void endSession(Context context) {
    }

    @Override
    public void logEvent(String name, Map<String, String> params) {
    }

    @Override
    public void logUseCase(UseCase step, String key) {
    }
}
