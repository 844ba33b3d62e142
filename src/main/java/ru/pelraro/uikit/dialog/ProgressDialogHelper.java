package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * A progress dialog (spinner or bar) built step by step. Subclasses can show their own text for
 * the progress numbers of a bar through {@link #formatProgress}.
 */
public class ProgressDialogHelper {

    private final ProgressDialog mDialog;
    private CharSequence mMessage;

    public ProgressDialogHelper(Context context) {
        this(context, ProgressDialog.STYLE_SPINNER);
    }

    /**
     * @param progressStyle {@link ProgressDialog#STYLE_SPINNER} or {@link ProgressDialog#STYLE_HORIZONTAL}
     */
    public ProgressDialogHelper(Context context, int progressStyle) {
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(progressStyle);
    }

    public static ProgressDialogHelper create(Context context, CharSequence title, CharSequence message) {
        ProgressDialogHelper helper = new ProgressDialogHelper(context);
        helper.setTitle(title);
        helper.setMessage(message);
        helper.setIndeterminate(true);
        return helper;
    }

    public static ProgressDialogHelper show(Context context, CharSequence title, CharSequence message) {
        ProgressDialogHelper helper = create(context, title, message);
        helper.show();
        return helper;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /**
     * The dialog as configured so far, for a DialogFragment to show.
     */
    public Dialog create() {
        return mDialog;
    }

    public void setTitle(CharSequence title) {
        mDialog.setTitle(title);
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        mDialog.setMessage(message);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setProgressMessage(CharSequence message) {
        setMessage(message);
    }

    /**
     * The message text view, once the dialog has been created; null before.
     */
    public TextView getMessageView() {
        return (TextView) mDialog.findViewById(android.R.id.message);
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void setProgressStyle(int style) {
        mDialog.setProgressStyle(style);
    }

    /**
     * A determinate progress shows as a bar, whatever style was set.
     */
    public void setIndeterminate(boolean indeterminate) {
        if (!indeterminate) {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        mDialog.setIndeterminate(indeterminate);
    }

    public void setIndeterminateProgress(boolean indeterminate) {
        setIndeterminate(indeterminate);
    }

    public void setMax(int max) {
        mDialog.setMax(max);
        updateProgressFormat();
    }

    public void setMaxValue(int max) {
        setMax(max);
    }

    public int getMax() {
        return mDialog.getMax();
    }

    public void setProgress(int progress) {
        mDialog.setProgress(progress);
        updateProgressFormat();
    }

    public void setProgressValue(int progress) {
        setProgress(progress);
    }

    public int getProgress() {
        return mDialog.getProgress();
    }

    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        mDialog.setButton(whichButton, text, listener);
    }

    public void setCancelButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public void show() {
        updateProgressFormat();
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * The text shown beside the progress bar instead of "progress/max", or null to keep that.
     */
    protected String formatProgress(String message, int progress, int max) {
        return null;
    }

    private void updateProgressFormat() {
        String text = formatProgress(mMessage == null ? null : mMessage.toString(), getProgress(), getMax());
        if (text != null) {
            mDialog.setProgressNumberFormat(text.replace("%", "%%"));
        }
    }
}
