package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * A time-of-day picker in the app's alert dialog theme. Pressing the positive button reports the
 * picked time to the OnTimeSetListener; any other button or cancel reports nothing. The picked
 * hour and minute can be saved into a bundle under "hour" and "minute" and shown again later
 * through {@link #updateTime(int, int)}.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR = "is24hour";

    /**
     * Receives the time once the user confirms it.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mTimeSetListener;

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                            boolean is24HourView) {
        super(context, ThemedAlertDialog.resolveThemeId(context, 0));
        mTimeSetListener = listener;

        mTimePicker = new TimePicker(getContext());
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        setView(mTimePicker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mTimeSetListener != null) {
            // Text typed into the picker's fields is committed only when focus leaves them.
            mTimePicker.clearFocus();
            mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute());
        }
    }

    /**
     * Shows the given time in the picker without reporting it.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour);
    }

    public int getHour() {
        return mTimePicker.getCurrentHour();
    }

    public int getMinute() {
        return mTimePicker.getCurrentMinute();
    }

    /**
     * Puts the time now shown under "hour" and "minute" into the given bundle, so an owner can
     * build the dialog again at that time.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_HOUR, getHour());
        outState.putInt(KEY_MINUTE, getMinute());
        outState.putBoolean(KEY_IS_24_HOUR, mTimePicker.is24HourView());
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        onSaveInstanceState(state);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(KEY_IS_24_HOUR, mTimePicker.is24HourView()));
        updateTime(savedInstanceState.getInt(KEY_HOUR, getHour()), savedInstanceState.getInt(KEY_MINUTE, getMinute()));
    }
}
