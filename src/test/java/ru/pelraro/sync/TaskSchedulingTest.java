package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Answer;
import mailservice.MailService;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The periodic task of J19: a configuration answer with a local push polling period schedules
 * PollLocalPushesService through MailGcmNetworkManager (an alarm repeating with the period, without
 * Play services), and one without a period cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulingTest {

    @Test
    public void pollingPeriodOfTheConfigurationSchedulesAndCancelsThePolling() throws Exception {
        MailService service = AppLauncher.startMailService("");
        try {
            CommonDataManager dataManager = SignedIn.dataManager();
            final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ALARM_SERVICE));
            // the stand-in's answer asks for 15 minutes
            dataManager.requestConfiguration(RuntimeEnvironment.getApplication());
            SignedIn.waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
            ShadowAlarmManager.ScheduledAlarm polling = alarms.getNextScheduledAlarm();
            assertEquals(900 * 1000L, polling.getIntervalMs());
            assertEquals(PollLocalPushesService.class.getName(),
                    shadowOf(polling.operation).getSavedIntent().getComponent().getClassName());

            service.on("/mobile/46602", call -> Answer.json(new JSONObject().put("config", new JSONObject())));
            dataManager.requestConfiguration(RuntimeEnvironment.getApplication());
            SignedIn.waitFor(() -> alarms.getScheduledAlarms().isEmpty());
        } finally {
            service.stop();
        }
    }
}
