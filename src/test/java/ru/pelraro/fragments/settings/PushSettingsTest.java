package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import gmail.google.mail.app.R;
import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.SendSettingsService;
import ru.pelraro.util.push.gcm.SharedPreferencesTokenStorage;

/**
 * J15: the notification settings, reached from the settings screen as the user goes (settings →
 * notifications → filtration → folders), send what the user chose to the push server with every
 * change: here, switching the folder filter on sends the folders that are to stay silent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushSettingsTest.HandlerResultReceiver.class)
public class PushSettingsTest {

    /** The host's result receiver, as a device has it: a result sent from a worker thread reaches its handler's thread. */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver {
        @RealObject
        private ResultReceiver mReal;

        @Implementation
        protected void send(final int resultCode, final Bundle resultData) {
            ReflectionHelpers.<Handler>getField(mReal, "mHandler").post(() -> ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode), ReflectionHelpers.ClassParameter.from(Bundle.class, resultData)));
        }
    }

    private LocalMailServer mServer;
    private MailApplication mApp;

    @Before
    public void setUp() throws Exception {
        // the push screens' receiver is static and outlives a test in this JVM: made anew, it takes this test's shadow
        ReflectionHelpers.setStaticField(PushBaseSettingsActivity.class, "resultReceiver", null);
        mServer = new LocalMailServer();
        mServer.signIn();
        mApp = mServer.app;
        String host = PreferenceManager.getDefaultSharedPreferences(mApp).getString("ru.pelraro.preference_host_mail_api", null);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("ru.pelraro.preference_scheme_push", "http")
                .putString("ru.pelraro.preference_host_push", host).commit();
        // a registered device: the token a former registration left (the app's transport read none at its start, and the GCM stand-in issues none)
        new SharedPreferencesTokenStorage(mApp).saveToken("tok-1");
        Locator.from(mApp).register(PushMessagesTransport.class, AppConstants.pushFactory.createTransport(mApp));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PushBaseSettingsActivity.class, "resultReceiver", null);
        mServer.stop();
    }

    @Test
    public void folderFilterIsSentToThePushServer() throws Exception {
        mServer.replies.put("/mail_filter", "{\"social\":[{\"name\":\"Club\",\"id\":4}]}");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PushSettingsActivity push = Robolectric.buildActivity(PushSettingsActivity.class,
                settings.findPreference("push").getIntent()).setup().get();
        // the privacy keys mean "hide": opening the screen leaves the notifications' sender and subject shown
        assertEquals(false, PushSettingsActivity.isPrivacySenderEnabled(mApp) || PushSettingsActivity.isPrivacySubjectEnabled(mApp));
        // the switch row leaves the list below it room for its rows: tapping Vibration changes it
        ListView rows = push.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (SignedIn.findText(rows.getChildAt(i), mApp.getString(R.string.settings_push_vibration)) != null) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("push_vibration", true));
        PushFilterSettingsActivity filters = Robolectric.buildActivity(PushFilterSettingsActivity.class,
                push.findPreference("push_filtration_screen").getIntent()).setup().get();
        Preference folders = filters.findPreference("push_filtration_folder_screen");
        folders.getOnPreferenceClickListener().onPreferenceClick(folders);
        Intent foldersIntent = shadowOf(filters).getNextStartedActivity();
        final FoldersPushFilterActivity screen = Robolectric.buildActivity(FoldersPushFilterActivity.class, foldersIntent).setup().get();
        LocalMailServer.waitFor(() -> screen.getSwitch().isEnabled());

        screen.findViewById(R.id.switch_layout).performClick();
        SignedIn.runStarted(SendSettingsService.ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS);
        LocalMailServer.waitFor(() -> !mServer.requests("POST /api/v1/push/subscribe").isEmpty());

        String subscribe = mServer.requests("POST /api/v1/push/subscribe").get(0);
        Matcher folderFilter = Pattern.compile("\"Folder\":\\{\"filterList\":\\[([^\\]]*)\\],\"enabled\":true").matcher(subscribe);
        assertTrue(subscribe, folderFilter.find());
        // Inbox (id 0) is the one folder preselected to notify: all the others, the password protected 9 too, are filtered out
        assertEquals(new HashSet<String>(Arrays.asList("950", "500002", "7", "9", "500009")),
                new HashSet<String>(Arrays.asList(folderFilter.group(1).split(","))));
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("push_filtration_folder_screen", false));
        // the screen is enabled again once the push server took the settings
        LocalMailServer.waitFor(() -> screen.getSwitch().isEnabled());
        // the social networks and services that the filters offer come from the push host's mail_filter list
        assertEquals("{\"social\":[{\"name\":\"Club\",\"id\":4}]}",
                PreferenceManager.getDefaultSharedPreferences(mApp).getString("push_social_networks_and_services_id", null));
    }
}
