package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.CrashReportListener;
import ru.pelraro.Locator;
import ru.pelraro.mailapp.analytics.MailListUseCase;

/**
 * The application's analytics logger (AnalyticsSetup's) hands every event to the recent-events
 * queue that crash reports read, and measures the timed use cases: a use case that starts and
 * finishes is reported once, with every expected step (those that did not happen as "0") and the
 * total; a finish without a start reports nothing; a use case started again before it finished is
 * reported as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** The events of that name in the queue, as "name key: value, ...". */
    private static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Object entry : Locator.from(app).locate(CrashReportListener.LogEntryProvider.class).getLogEntries()) {
            if (entry.toString().startsWith(name + " ")) {
                found.add(entry.toString());
            }
        }
        return found;
    }

    @Test
    public void finishedUseCaseIsReportedWithItsSteps() {
        AnalyticsLogger logger = AnalyticsHolder.getLogger(RuntimeEnvironment.getApplication());
        logger.logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, "1");
        assertTrue(events("Mail_List_Launch").isEmpty());

        logger.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "1");
        logger.logUseCase(MailListUseCase.LOADMAILS_ONCOMPLETE, "1");
        logger.logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, "1");

        List<String> launches = events("Mail_List_Launch");
        assertEquals(1, launches.size());
        assertEquals(MailListUseCase.values().length + 1, launches.get(0).split(", ").length);
        assertTrue(launches.get(0).contains(MailListUseCase.SLIDESTACKACTIVITY_ONCREATE.getStepName() + ": 0,"));
        assertTrue(launches.get(0).contains("Total: "));
    }

    @Test
    public void restartedUseCaseIsAnError() {
        AnalyticsLogger logger = AnalyticsHolder.getLogger(RuntimeEnvironment.getApplication());
        logger.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "1");
        logger.logUseCase(MailListUseCase.LOADMAILS_ONCOMPLETE, "1");
        logger.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "1");

        assertTrue(events("Mail_List_Launch_Error").get(0).contains("Error: use_case_has_not_completed"));
    }
}
