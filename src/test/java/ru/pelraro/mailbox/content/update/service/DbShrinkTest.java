package ru.pelraro.mailbox.content.update.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Calendar;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Mail;
import mailservice.Mailbox;
import mailservice.MailService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J22: the database shrink the maintenance setting schedules: its alarm goes off at night, the
 * receiver starts the shrink service, which copies the database into a fresh file; the mail that
 * the list loaded from the mail service stand-in is all there afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DbShrinkTest {

    private MailService mService;

    @After
    public void tearDown() {
        mService.stop();
    }

    @Test
    public void nightlyShrinkKeepsTheMail() throws Exception {
        mService = AppLauncher.startMailService("user@pelraro.ru:secret");
        SignedIn.signInOnService("user@pelraro.ru", "secret");
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Mailbox.Message mail = new Mailbox.Message();
        mail.subject = "Hi";
        mail.thread = mail.id;
        Mail.mailbox(mService.account("user@pelraro.ru")).messages.put(mail.id, mail);
        // the main screen's list stores it
        Robolectric.buildActivity(SlideStackActivity.class).setup();
        SignedIn.waitFor(() -> MailContentProvider.getMailsDao(app).countOf() == 1);
        long folders = MailContentProvider.getFoldersDao(app).countOf();
        final Object before = MailContentProvider.getDataBaseHelper(app, MailContentProvider.AUTHORITY);

        // what switching the setting on does
        app.enableShrinkScheduler();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));

        new ShrinkAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        SignedIn.runStarted(DbShrinkService.class.getName());
        // the database is opened again from the fresh file
        SignedIn.waitFor(() -> MailContentProvider.getDataBaseHelper(app, MailContentProvider.AUTHORITY) != before);

        assertEquals("Hi", MailContentProvider.getMailsDao(app).queryForAll().get(0).getSubject());
        assertEquals(folders, MailContentProvider.getFoldersDao(app).countOf());
        assertTrue(folders > 0);
    }
}
