/*
 * Contract for analytics sinks: session bounds, named events with string parameters, and keyed
 * use-case steps.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

public interface AnalyticsLogger {

    void startSession(Context context);

    void logEvent(String name, Map<String, String> params);

    void logUseCase(UseCase step, String key);

    void endSession(Context context);
}
