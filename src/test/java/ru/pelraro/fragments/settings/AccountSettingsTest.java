package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailbox.content.LocalMailServer;

/**
 * J16: a per-account setting reached from the settings screen: switching threads on for the
 * account saves it on the mail server, and only what the server took is kept and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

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

    private CheckBoxPreference threadsBox() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ThreadPreferenceActivity threads = Robolectric.buildActivity(ThreadPreferenceActivity.class,
                settings.findPreference("threads").getIntent()).setup().get();
        return (CheckBoxPreference) threads.findPreference(ThreadPreferenceActivity.buildThreadsValueKey(LocalMailServer.LOGIN));
    }

    @Test
    public void threadsSwitchedOnAreSavedOnTheServer() throws Exception {
        mServer.replies.put("/api/v1/helpers/update", "{\"status\":200,\"body\":{\"index\":63,\"state\":true}}");
        final CheckBoxPreference box = threadsBox();

        // what a tap on the box does: the screen is asked first, and it stores nothing itself
        assertFalse(box.getOnPreferenceChangeListener().onPreferenceChange(box, true));
        // checked when the service's answer is stored, the summary cleared when the command ends
        LocalMailServer.waitFor(() -> box.isChecked() && "".equals(box.getSummary()));

        String update = mServer.requests("POST /api/v1/helpers/update").get(0);
        assertTrue(update, update.contains("index=63") && update.contains("\"state\":true"));
        assertTrue(ThreadPreferenceActivity.isThreadsEnabledForLogin(mServer.app, LocalMailServer.LOGIN));
    }

    @Test
    public void threadsStayOffWhenTheServerRefuses() throws Exception {
        mServer.replies.put("/api/v1/helpers/update", "{\"status\":500,\"body\":{}}");
        final CheckBoxPreference box = threadsBox();

        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        LocalMailServer.waitFor(() -> "".equals(box.getSummary()));

        assertFalse(box.isChecked());
        assertFalse(ThreadPreferenceActivity.isThreadsEnabledForLogin(mServer.app, LocalMailServer.LOGIN));
    }
}
