package ru.pelraro.ctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.util.push.ShowNotificationTask;
import ru.pelraro.util.push.gcm.GcmBroadcastReceiver;
import ru.pelraro.util.push.gcm.GcmProcessBroadcastService;

/**
 * J24: the unread count on the launcher icon follows the counter pushes, and goes away when the
 * user turns the icon counter off in the notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherBadgeTest {

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
        // a home screen that shows badges
        shadowOf(mServer.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("home.screen", "home.screen.Launcher"));
        shadowOf(mServer.app.getPackageManager()).addIntentFilterForActivity(new ComponentName("home.screen", "home.screen.Launcher"),
                new IntentFilter(Intent.ACTION_MAIN) {
                    {
                        addCategory(Intent.CATEGORY_HOME);
                        addCategory(Intent.CATEGORY_DEFAULT);
                    }
                });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(mServer.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void badgeFollowsTheCounterPushUntilTurnedOff() throws Exception {
        new GcmBroadcastReceiver().onReceive(mServer.app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "counter").putExtra("account", LocalMailServer.LOGIN)
                .putExtra("counter", "5").putExtra("counter_account", "3"));
        SignedIn.runStarted(GcmProcessBroadcastService.class.getName());
        SignedIn.runStarted(ShowNotificationTask.ACTION_UPDATE_NOTIFICATIONS);
        LocalMailServer.waitFor(() -> lastBadge() == 5);
        assertEquals(3, mServer.app.getDataManager().getAccountUnreadCount(LocalMailServer.LOGIN));

        PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class, new Intent()
                .putExtra("extra_key", "push").putExtra("extra_title", mServer.app.getString(R.string.mapp_set_notif))).setup().get();
        CheckBoxPreference counter = (CheckBoxPreference) settings.findPreference("enable_counter_on_app_icon");
        counter.getOnPreferenceChangeListener().onPreferenceChange(counter, false);
        assertEquals(0, lastBadge());
    }
}
