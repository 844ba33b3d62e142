package ru.pelraro.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The application's analytics logger. Every event it is given is written to the app's own log
 * and handed to each outside tracker ({@link ru.pelraro.util.AnalyticsTracker}); sessions start
 * and stop the trackers. Timed use cases are measured by {@link UseCaseAnalyticsLogger}.
 */
@LogConfig(logLevel = Level.D, logTag = "AnalyticsTracker")
public class AnalyticsTracker extends UseCaseAnalyticsLogger {
    private static final Log LOG = Log.getLog(AnalyticsTracker.class);

    private final List<ru.pelraro.util.AnalyticsTracker> mTrackers;

    public AnalyticsTracker(ru.pelraro.util.AnalyticsTracker... trackers) {
        mTrackers = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(trackers)));
    }

    /**
     * @return the analytics logger of the context's application.
     */
    public static AnalyticsLogger from(Context context) {
        return AnalyticsHolder.getLogger(context);
    }

    @Override
    public void startSession(Context context) {
        for (ru.pelraro.util.AnalyticsTracker tracker : mTrackers) {
            tracker.onStart(context);
        }
    }

    @Override
    public void logEvent(String name, Map<String, String> params) {
        LOG.d("event " + name + " " + params);
        for (ru.pelraro.util.AnalyticsTracker tracker : mTrackers) {
            tracker.trackEvent(name, params);
        }
    }

    @Override
    public void endSession(Context context) {
        for (ru.pelraro.util.AnalyticsTracker tracker : mTrackers) {
            tracker.onStop(context);
        }
    }
}
