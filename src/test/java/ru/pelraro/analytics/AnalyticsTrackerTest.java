package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailapp.analytics.MailListUseCase;

/**
 * The application's analytics logger hands every event to the outside trackers, and measures the
 * timed use cases: a use case that starts and finishes is reported once, with every expected step
 * (those that did not happen as "0") and the total; a finish without a start reports nothing; a
 * use case started again before it finished is reported as an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsTrackerTest {

    private final List<String> mNames = new ArrayList<>();
    private final List<Map<String, String>> mParams = new ArrayList<>();
    private final AnalyticsTracker mLogger = new AnalyticsTracker(new ru.pelraro.util.AnalyticsTracker() {
        @Override
        public void onStart(Context context) {
        }

        @Override
        public void onStop(Context context) {
        }

        @Override
        public void trackEvent(String eventName, Map<String, String> params) {
            mNames.add(eventName);
            mParams.add(params);
        }
    });

    @Test
    public void finishedUseCaseIsReportedWithItsSteps() {
        mLogger.logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, "1");
        assertTrue(mNames.isEmpty());

        mLogger.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "1");
        mLogger.logUseCase(MailListUseCase.LOADMAILS_ONCOMPLETE, "1");
        mLogger.logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, "1");

        assertEquals(1, mNames.size());
        assertEquals("Mail_List_Launch", mNames.get(0));
        Map<String, String> durations = mParams.get(0);
        assertEquals(MailListUseCase.values().length + 1, durations.size());
        assertEquals("0", durations.get(MailListUseCase.SLIDESTACKACTIVITY_ONCREATE.getStepName()));
        assertTrue(durations.containsKey("Total"));
    }

    @Test
    public void restartedUseCaseIsAnError() {
        mLogger.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "1");
        mLogger.logUseCase(MailListUseCase.LOADMAILS_ONCOMPLETE, "1");
        mLogger.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "1");

        assertEquals("Mail_List_Launch_Error", mNames.get(0));
        assertEquals("use_case_has_not_completed", mParams.get(0).get("Error"));
    }
}
