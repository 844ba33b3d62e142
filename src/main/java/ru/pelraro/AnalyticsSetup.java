package ru.pelraro;

import android.content.Context;

import java.util.Map;

import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.util.AnalyticsQueue;
import ru.pelraro.util.AppsFlyerTracker;

/**
 * Registers the application's analytics logger. Every event goes to the recent-events queue,
 * which crash reports read as the {@link CrashReportListener.LogEntryProvider}, and, when
 * analytics is enabled, to AppsFlyer.
 */
class AnalyticsSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        AnalyticsQueue queue = new AnalyticsQueue(new AnalyticsQueue.SystemClock());
        AnalyticsLogger logger = AppConstants.isAnalyticsEnabled
                ? new AnalyticsTracker(new QueueTracker(queue), new AppsFlyerTracker(application))
                : new AnalyticsTracker(new QueueTracker(queue));
        application.getLocator().register(AnalyticsLogger.class, logger);
        application.getLocator().register(CrashReportListener.LogEntryProvider.class, queue);
    }

    /**
     * Hands the logger's events and sessions on to the queue.
     */
    private static class QueueTracker extends ru.pelraro.util.AnalyticsTracker {
        private final AnalyticsQueue mQueue;

        QueueTracker(AnalyticsQueue queue) {
            mQueue = queue;
        }

        @Override
        public void onStart(Context context) {
            mQueue.startSession(context);
        }

        @Override
        public void onStop(Context context) {
            mQueue.endSession(context);
        }

        @Override
        public void trackEvent(String eventName, Map<String, String> params) {
            mQueue.logEvent(eventName, params);
        }
    }
}
