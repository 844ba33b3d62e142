package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.uikit.dialog.TimePickerDialog;

/**
 * The quiet hours of the notifications are stored as one number per bound, hour and minute packed
 * together, and picked in a dialog: every time of day survives the packing, and a time reaches the
 * preference only when the user confirms it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimePreferenceTest {

    private final List<int[]> mSet = new ArrayList<>();
    private TimePickerDialog mDialog;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mSet.add(new int[]{hourOfDay, minute});
            }
        }, 22, 30, true);
    }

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

    @Test
    public void onlyTheConfirmedTimeIsReported() {
        mDialog.updateTime(7, 5);
        mDialog.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, mSet.size());
        mDialog.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mSet.size());
        assertEquals(7, mSet.get(0)[0]);
        assertEquals(5, mSet.get(0)[1]);
    }
}
