package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.uikit.dialog.TimePickerDialog;

/**
 * The quiet hours of the notifications are stored as one number per bound, hour and minute packed
 * together, and picked in a dialog on the do-not-disturb screen: every time of day survives the
 * packing, and a time reaches the setting only when the user confirms it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePreferenceTest {

    @Test
    public void everyTimeOfDaySurvivesPacking() {
        for (int hour = 0; hour < 24; hour++) {
            for (int minute = 0; minute < 60; minute++) {
                long packed = TimePreference.encodeTime(hour, minute);
                assertEquals(hour, TimePreference.decodeHour(packed));
                assertEquals(minute, TimePreference.decodeMinute(packed));
            }
        }
        assertTrue(TimePreference.encodeTime(23, 59) > TimePreference.encodeTime(23, 58));
        assertTrue(TimePreference.encodeTime(8, 0) > TimePreference.encodeTime(7, 59));
    }

    /** Taps the quiet hours' start on the screen and sets 07:05 in the dialog it opens. */
    private static TimePickerDialog pick(PushDontDisturbSettingsActivity screen) {
        screen.getPreferenceScreen().onItemClick(null, null, 1, 0);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 5);
        return dialog;
    }

    @Test
    public void onlyTheConfirmedTimeIsStored() {
        PushSettingsActivity push = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        PushDontDisturbSettingsActivity screen = Robolectric.buildActivity(PushDontDisturbSettingsActivity.class,
                push.findPreference("push_dont_disturb").getIntent()).setup().get();
        pick(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("23:00", screen.findPreference("push_border_from").getSummary());
        pick(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("07:05", screen.findPreference("push_border_from").getSummary());
        assertEquals(TimePreference.encodeTime(7, 5),
                PreferenceManager.getDefaultSharedPreferences(screen).getLong("push_border_from", 0));
    }
}
