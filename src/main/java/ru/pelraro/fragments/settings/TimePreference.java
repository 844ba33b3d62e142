/*
 * A preference that stores a time of day as one long, with hour and minute packed by encodeTime,
 * and edits it in a 24-hour TimePickerDialog. A click opens the dialog; setting a time updates the
 * hour and minute fields, persists the packed value and refreshes the summary and the dialog. The
 * hosting context must implement ActivityDestroyCallbacks: the preference registers itself while
 * the dialog is open so onActivityDestroy can dismiss it, and unregisters on dismiss. Instance
 * state records whether the dialog was showing along with the dialog's own bundle, so the dialog
 * can be reopened after recreation.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.pelraro.uikit.dialog.TimePickerDialog;

public class TimePreference extends Preference implements PreferenceManager.OnActivityDestroyListener {

    private TimePickerDialog dialog;
    /**
     * The hour and minute last applied; they feed the summary, the dialog and encodeTime.
     */
    private int hour;
    private int minute;

    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(0);
            c.set(Calendar.HOUR_OF_DAY, TimePreference.this.hour = hourOfDay);
            c.set(Calendar.MINUTE, TimePreference.this.minute = minute);
            persistTime(view, c.getTimeInMillis(), hourOfDay, minute);
            updateSummary();
            updateDialogTime();
        }
    };

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The cast throws ClassCastException when the context does not implement
     * ActivityDestroyCallbacks.
     */
    protected void showDialog(Bundle state) {
        ((ActivityDestroyCallbacks) getContext()).addDestroyListener(this);

        // On restore the saved dialog bundle supplies the time, falling back to the fields when a
        // key is missing.
        final int hour = state == null ? this.hour : state.getInt("hour", this.hour);
        final int minute = state == null ? this.minute : state.getInt("minute", this.minute);

        dialog = new TimePickerDialog(getContext(), timeSetListener, hour, minute, true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((ActivityDestroyCallbacks)getContext()).removeDestroyListener(TimePreference.this);
            }
        });
        dialog.show();
    }

    protected String getStringDefault(TypedArray a, int i) {
        String def = a.getString(i);
        // A missing or empty default becomes "0", which decodes to 00:00.
        if (def == null || def.length() == 0) {
            def = String.valueOf(0);
        }
        return def;
    }

    @Override
    protected void onClick() {
        showDialog(null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return getStringDefault(a, index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored long is used; otherwise the default arrives as the string
        // from onGetDefaultValue.
        Object value = restoreValue ? getPersistedLong(0L) : defaultValue;
        long persisted = 0L;
        try {
            // A value that does not parse as a long leaves 0, which is 00:00.
            persisted = value instanceof Long ? (Long) value : Long.parseLong(String.valueOf(value));
        } catch (Exception e) {
        }

        applyValue(persisted);
    }

    public void persistTime(TimePicker view, long date, int hour, int minute) {
        // Only hour and minute are stored, so the value does not depend on any date.
        persistLong(encodeTime(hour, minute));
    }

    public void setHour(int value) {
        this.hour = value;
        updateDialogTime();
    }

    public void setMinute(int value) {
        this.minute = value;
        updateDialogTime();
    }

    private void applyValue(long value) {
        setHour(decodeHour(value));
        setMinute(decodeMinute(value));
        updateSummary();
    }

    protected void updateSummary() {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // HH gives a zero-padded 24-hour hour, so hour 9 and minute 5 show as "09:05"; the
        // calendar's date is not shown.
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        setSummary(formatter.format(c.getTime()));
    }

    protected void updateDialogTime() {
        if (dialog != null) {
            dialog.updateTime(hour, minute);
        }
    }

    // Packs the hour into the second byte and the minute into the lowest byte
    public static long encodeTime(int hour, int minute) {
        // For 13:45, 13 << 8 = 3328 and 3328 | 45 = 3373; minutes up to 59 fit in the low byte
        // without touching the hour.
        return hour << Byte.SIZE | minute;
    }

    public static int decodeHour(long value) {
        // For 3373, 3373 & 0xff00 = 3328 and shifting right by 8 gives 13; decodeMinute gives 3373
        // & 0xff = 45.
        return (int)((value & 0xff00) >> Byte.SIZE);
    }

    public static int decodeMinute(long value) {
        return (int)(value & 0xff);
    }

    @Override
    public void onActivityDestroy() {
        // Dismissing also runs the dismiss listener, which unregisters this preference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state goes straight to the superclass.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            if (myState.isDialogShowing) {
                showDialog(myState.dialogState);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        Bundle dialogState = new Bundle();
        // With no dialog yet the bundle stays empty and the showing flag stays false.
        if (dialog != null) {
            dialog.onSaveInstanceState(dialogState);
            myState.isDialogShowing = dialog.isShowing();
        }
        myState.dialogState = dialogState;
        return myState;
    }

    private static class SavedState extends BaseSavedState {
        boolean isDialogShowing;
        Bundle dialogState;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            isDialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass state, an int and then the bundle, in the same order
            // the Parcel constructor reads them.
            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
