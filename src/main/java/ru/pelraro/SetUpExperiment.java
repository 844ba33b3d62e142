/*
 * Startup step that, when analytics is enabled, starts a named two-segment experiment whose
 * actions log which segment this install landed in. The experiment action reports "B" and the
 * default action reports "A", each as a "segmentation_testing" event.
 */
package ru.pelraro;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.mailapp.experiment.Experiment;

class SetUpExperiment implements MailApplication.ApplicationInitializer {

    private MailApplication application;

    @Override
    public void initialize(MailApplication app) {
        // Kept so the inner runnables can reach the locator when they run.
        application = app;
        if (AppConstants.isAnalyticsEnabled) {
            Experiment.builder(app)
                    .setName("Test")
                    .setExperimentAction(new SendExperimentStatics("B"))
                    .setDefaultAction(new SendExperimentStatics("A"))
                    .start();
        }
    }

    /**
     * Inner rather than static, so it reads application from the enclosing initializer.
     */
    private class SendExperimentStatics implements Runnable {

        private final String mSegmentName;

        public SendExperimentStatics(String segmentName) {
            this.mSegmentName = segmentName;
        }

        @Override
        public void run() {
            Map<String,String> params = new HashMap<>();
            params.put("segment", mSegmentName);
            application.getLocator().locate(AnalyticsLogger.class).logEvent("segmentation_testing", params);
        }
    }
}
