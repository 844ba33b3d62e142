package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A list setting shows the label of its current choice under its title (the notification sound,
 * say), and goes back to its own summary text while its value has no label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListPreferenceWithValueSummaryTest {

    private ListPreferenceWithValueSummary mPreference;

    @Before
    public void setUp() {
        mPreference = new ListPreferenceWithValueSummary(RuntimeEnvironment.getApplication(), null);
        mPreference.setSummary("Choose a sound");
        mPreference.setEntries(new CharSequence[]{"Default", "Bell", "Silent"});
        mPreference.setEntryValues(new CharSequence[]{"DEFAULT", "BELL", "NONE"});
    }

    @Test
    public void summaryFollowsTheChosenValue() {
        mPreference.setValue("BELL");
        assertEquals("Bell", mPreference.getSummary().toString());
        mPreference.setValue("NONE");
        assertEquals("Silent", mPreference.getSummary().toString());
    }

    @Test
    public void valueWithoutLabelShowsTheOwnSummary() {
        assertEquals("Choose a sound", mPreference.getSummary().toString());
        mPreference.setValue("FILE");
        assertEquals("Choose a sound", mPreference.getSummary().toString());
    }
}
