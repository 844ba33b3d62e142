package ru.pelraro.mailbox.content.update.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * J22: the database shrink the maintenance setting schedules: its alarm goes off at night, the
 * receiver starts the shrink service, which copies the database into a fresh file; the mail that
 * was stored is all there afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DbShrinkTest {

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void nightlyShrinkKeepsTheMail() throws Exception {
        MailMessage mail = new MailMessage();
        mail.setId("m1");
        mail.setAccountName(LocalMailServer.LOGIN);
        mail.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        mail.setSubject("Hi");
        MailContentProvider.getMailsDao(mServer.app).create(mail);
        long folders = MailContentProvider.getFoldersDao(mServer.app).countOf();
        final Object before = MailContentProvider.getDataBaseHelper(mServer.app, MailContentProvider.AUTHORITY);

        // what switching the setting on does
        mServer.app.enableShrinkScheduler();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mServer.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));

        new ShrinkAlarmReceiver().onReceive(mServer.app, shadowOf(alarm.operation).getSavedIntent());
        SignedIn.runStarted(DbShrinkService.class.getName());
        // the database is opened again from the fresh file
        LocalMailServer.waitFor(() -> MailContentProvider.getDataBaseHelper(mServer.app, MailContentProvider.AUTHORITY) != before);

        assertEquals("Hi", MailContentProvider.getMailsDao(mServer.app).queryForAll().get(0).getSubject());
        assertEquals(folders, MailContentProvider.getFoldersDao(mServer.app).countOf());
        assertTrue(folders > 0);
    }
}
