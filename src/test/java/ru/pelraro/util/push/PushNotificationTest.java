package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.util.push.gcm.GcmBroadcastReceiver;
import ru.pelraro.util.push.gcm.GcmProcessBroadcastService;
import ru.pelraro.util.push.gcm.SharedPreferencesTokenStorage;

/**
 * J14: a push that GCM hands to the app's receiver becomes a notification of the mail, and its
 * action marks the mail read and takes the notification away; a registered device sends its
 * token with the accounts' settings to the push server and has the server's token checked on
 * schedule. The push service itself is a stand-in, so the pushes are the intents it would deliver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private LocalMailServer mServer;
    private MailApplication mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
        mApp = mServer.app;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newMailPushIsShownAndMarkedReadFromTheNotification() throws Exception {
        new GcmBroadcastReceiver().onReceive(mApp, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "new_mail").putExtra("account", LocalMailServer.LOGIN).putExtra("message_id", "m1")
                .putExtra("folder_id", "0").putExtra("sender", "Bob <bob@y.ru>").putExtra("subject", "Hi")
                .putExtra("time", "1500000000"));
        SignedIn.runStarted(GcmProcessBroadcastService.class.getName());
        SignedIn.runStarted(ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS);
        LocalMailServer.waitFor(() -> shown().size() == 1);

        Notification notification = shown().get(0);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TEXT));
        // its channel carries the settings' sound and vibration, and changed settings give new notifications another one
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
        assertEquals(PushSettingsActivity.getCurrentSoundUri(mApp), channel.getSound());
        assertTrue(channel.shouldVibrate());
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("push_vibration", false).commit();
        assertFalse(manager.getNotificationChannel(NotificationUpdater.getChannelId(mApp)).shouldVibrate());
        final MailMessage mail = MailContentProvider.getMailsDao(mApp).queryBuilder().where().eq("_id", "m1").queryForFirst();
        assertTrue(mail.isUnread());

        Robolectric.buildService(MailServiceImpl.class, shadowOf(notification.actions[0].actionIntent).getSavedIntent())
                .create().startCommand(0, 1);
        LocalMailServer.waitFor(() -> {
            MailContentProvider.getMailsDao(mApp).refresh(mail);
            return !mail.isUnread();
        });
        SignedIn.runStarted(ShowNotificationTask.ACTION_DELETE_NOTIFICATIONS);
        LocalMailServer.waitFor(() -> shown().isEmpty());
    }

    @Test
    public void registeredTokenIsSentWithTheSettingsAndCheckedOnSchedule() throws Exception {
        String host = PreferenceManager.getDefaultSharedPreferences(mApp).getString("ru.pelraro.preference_host_mail_api", null);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("ru.pelraro.preference_scheme_push", "http")
                .putString("ru.pelraro.preference_host_push", host).commit();
        mServer.replies.put("/api/v1/push/token", "{\"status\":200,\"body\":{\"token\":\"tok-1\"}}");
        new SharedPreferencesTokenStorage(mApp).saveToken("tok-1");
        // a device with a token: the app's transport read none at its start, and the GCM stand-in issues none
        PushMessagesTransport joined = mApp.getPushTransport();
        Locator.from(mApp).register(PushMessagesTransport.class, AppConstants.pushFactory.createTransport(mApp));

        // the registration reaches the listeners that PushTransportSetup joined
        joined.notifyRegistered();
        SignedIn.runStarted(SendSettingsService.ACTION_REGISTER_ACCOUNT);
        LocalMailServer.waitFor(() -> !mServer.requests("POST /api/v1/push/subscribe").isEmpty());
        String subscribe = mServer.requests("POST /api/v1/push/subscribe").get(0);
        assertTrue(subscribe, subscribe.contains("\"account\":\"" + LocalMailServer.LOGIN + "\"")
                && subscribe.contains("\"token\":\"tok-1\"") && subscribe.contains("\"mpop\":\"session\""));

        shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        SignedIn.runStarted(PushTokenChecker.class.getName());
        LocalMailServer.waitFor(() -> !mServer.requests("GET /api/v1/push/token").isEmpty());
    }
}
