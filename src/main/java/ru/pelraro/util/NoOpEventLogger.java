/*
 * Analytics logger that accepts every event, use-case step and session call and does nothing with
 * any of them. It can stand wherever an AnalyticsLogger is required without recording or sending
 * anything. Its methods read no arguments, so null arguments cause no error.
 */
package ru.pelraro.util;

import android.content.Context;

import java.util.Map;

import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.analytics.UseCase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "LogEventLogger", logLevel = Level.D)
public class NoOpEventLogger implements AnalyticsLogger {
    @Override
    public void logEvent(String eventId, Map<String, String> aParams) {

    }

    @Override
    public void logUseCase(UseCase useCase, String stepId) {

    }

    @Override
    public void startSession(Context aContext) {

    }

    @Override
    public void endSession(Context aContext) {

    }
}
