package ru.pelraro.mailapp.experiment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The experiment runs its experimental action only for a device in the experimental segment whose
 * filters accept; a forced filter setting overrides the sender filter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExperimentTest {

    private final StringBuilder mRan = new StringBuilder();
    private SharedPreferences mPreferences;

    @Before
    public void setUp() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void start(String sender) {
        Experiment.builder(RuntimeEnvironment.getApplication()).setName("test")
                .addSender(sender)
                .setDefaultAction(action("default"))
                .setExperimentAction(action("experiment"))
                .start();
    }

    private Runnable action(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                mRan.append(name).append(';');
            }
        };
    }

    @Test
    public void segmentAndSenderDecide() {
        mPreferences.edit().putBoolean("is_experimental_segment", true).commit();
        start("gmail");
        start("other");
        mPreferences.edit().putBoolean("is_experimental_segment", false).commit();
        start("gmail");
        assertEquals("experiment;default;default;", mRan.toString());
    }

    @Test
    public void forcedFilterOverridesSender() {
        mPreferences.edit().putBoolean("is_experimental_segment", true)
                .putBoolean("force_filter_accept", false).commit();
        start("gmail");
        mPreferences.edit().putBoolean("force_filter_accept", true).commit();
        start("other");
        assertEquals("default;experiment;", mRan.toString());
    }
}
