package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import ru.pelraro.uikit.R;

/**
 * A simple dialog containing a {@link DatePicker}.
 */
public class DatePickerDialogWrapper implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener, CustomDialog {

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface DateSetListener {
        /**
         * @param view        The view associated with this listener.
         * @param year        The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility
         *                    with {@link Calendar}.
         * @param dayOfMonth  The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final DateSetListener callback;
    private final Calendar calendar;
    private CustomDialog dialog;

    /**
     * Creates a new date picker dialog.
     *
     * @param context       the parent context
     * @param callBack      how the parent is notified that the date is set
     * @param year          the initial year of the dialog
     * @param monthOfYear   the initial month of the dialog
     * @param dayOfMonth    the initial day of the dialog
     */
    public DatePickerDialogWrapper(Context context,
                                   DateSetListener callBack,
                                   int year,
                                   int monthOfYear,
                                   int dayOfMonth) {
        this.callback = callBack;

        calendar = Calendar.getInstance();
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context);
        builder.setIcon(0);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // Inflated from the builder's themed context so the picker uses the dialog theme.
        final View view = inflater.inflate(R.layout.date_picker_dialog, null);
        builder.setView(view);
        datePicker = (DatePicker)view.findViewById(R.id.date_picker);

        // initialize state
        datePicker.init(year, monthOfYear, dayOfMonth, this);

        // The dialog is created but not shown; show() forwards to it.
        dialog = builder.create();
    }


    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Re-initializing keeps this wrapper as the listener with the new date.
        datePicker.init(year, month, day, this);
        updateCalendarTitle(year, month, day);
    }

    private void updateCalendarTitle(int year, int month, int day) {
        // The title shows the date only while the calendar view is hidden, since the calendar
        // shows the date itself.
        if (!datePicker.getCalendarViewShown()) {
            // Month is zero-based here, as DatePicker and Calendar agree.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            String title = DateUtils.formatDateTime(getContext(),
                    calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_SHOW_YEAR |
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_WEEKDAY |
                            DateUtils.FORMAT_ABBREV_MONTH);
            setTitle(title);
        }
    }

    /**
     * The positive button reports the picker's current date; the negative one cancels; other
     * buttons do nothing.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (callback != null) {
                    callback.onDateSet(datePicker, datePicker.getYear(),
                            datePicker.getMonth(), datePicker.getDayOfMonth());
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    /**
     * Gets the {@link DatePicker} contained in this dialog.
     *
     * @return The date picker.
     */
    public DatePicker getDatePicker() {
        return datePicker;
    }

    /**
     * Every CustomDialog call below goes to the dialog made by the builder.
     */
    private CustomDialog getDelegate() {
        return dialog;
    }

    @Override
    public Dialog getDialog() {
        return getDelegate().getDialog();
    }

    @Override
    public void setMessage(CharSequence message) {
        getDelegate().setMessage(message);
    }

    @Override
    public Context getContext() {
        return getDelegate().getContext();
    }

    @Override
    public boolean isShowing() {
        return getDelegate().isShowing();
    }

    @Override
    public void show() {
        getDelegate().show();
    }

    @Override
    public void dismiss() {
        getDelegate().dismiss();
    }

    @Override
    public void setTitle(int titleId) {
        getDelegate().setTitle(titleId);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        getDelegate().setCancelable(cancelable);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        getDelegate().setCanceledOnTouchOutside(cancel);
    }

    @Override
    public Button getButton(int whichButton) {
        return getDelegate().getButton(whichButton);
    }

    @Override
    public void setTitle(CharSequence title) {
        getDelegate().setTitle(title);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        getDelegate().setButton(whichButton, text, listener);
    }

    @Override
    @Deprecated
    public void setLegacyButton(CharSequence text, OnClickListener listener) {
        getDelegate().setLegacyButton(text, listener);
    }

    @Override
    public void setMessageResId(int messageId) {
        getDelegate().setMessageResId(messageId);
    }

    @Override
    public void cancel() {
        getDelegate().cancel();
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        getDelegate().setOnCancelListener(listener);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        getDelegate().setOnDismissListener(listener);
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        getDelegate().setOnShowListener(listener);
    }

    @Override
    public TextView getMessageView() {
        return getDelegate().getMessageView();
    }
}
