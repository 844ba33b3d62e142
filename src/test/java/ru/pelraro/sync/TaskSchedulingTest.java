package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The periodic task of J19: a configuration with a local push polling period schedules
 * PollLocalPushesService through MailGcmNetworkManager (an alarm repeating with the period, without
 * Play services), and one without a period cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulingTest {

    @Test
    public void pollingPeriodOfTheConfigurationSchedulesAndCancelsThePolling() throws Exception {
        CommonDataManager dataManager = SignedIn.dataManager();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ConfigurationContent configuration = new ConfigurationContent();
        configuration.setFetchPeriod(900);
        dataManager.updateConfiguration(configuration, null);
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !alarms.getScheduledAlarms().isEmpty();
            }
        });
        ShadowAlarmManager.ScheduledAlarm polling = alarms.getNextScheduledAlarm();
        assertEquals(900 * 1000L, polling.getIntervalMs());
        assertEquals(PollLocalPushesService.class.getName(),
                shadowOf(polling.operation).getSavedIntent().getComponent().getClassName());

        configuration.setFetchPeriod(0);
        dataManager.updateConfiguration(configuration, null);
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alarms.getScheduledAlarms().isEmpty();
            }
        });
    }
}
