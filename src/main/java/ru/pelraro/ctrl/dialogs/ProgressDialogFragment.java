/*
 * A retained dialog fragment that shows a progress dialog with a cancel button. The static helpers
 * build the arguments: a title and an optional maximum. A positive maximum gives a determinate
 * bar; otherwise the bar is indeterminate. Cancelling, by the button or by back, calls
 * notifyTarget, which sends result code 0 with no data to the target fragment; subclasses can
 * override this. Progress is saved in instance state and restored when the dialog is rebuilt.
 * setMessage, setMax, setProgress and getMessageView need onCreateDialog to have run first.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.widget.CancelableProgressDialog;

@LogConfig(logLevel = Level.D, logTag = "ProgressDialogFragment")
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The last message is kept so that a rebuilt dialog shows it again.
     */
    private CharSequence message = "";
    private ProgressDialogHelper progressDialog;


    public static Bundle createArgumentsWithMax(String title, int max) {
        Bundle arguments = createArguments(title);
        arguments.putInt("extra_max", max);
        return arguments;
    }

    public static Bundle createArguments(String title) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        return arguments;
    }

    protected void notifyTarget() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes; onDestroyView relies on this to
        // keep the dialog alive.
        setRetainInstance(true);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = buildDialog(savedInstanceState);
        return progressDialog.getDialog();
    }

    protected ProgressDialogHelper buildDialog(final Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        // The cancel button reaches the target through the same notifyTarget path as onCancel.
        final ProgressDialogHelper dialog = new CancelableProgressDialog(getActivity(), title, message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyTarget();
            }
        });
        dialog.setProgressStyle(0);
        // Touching outside does not close the dialog; only the button or back does.
        dialog.setCanceledOnTouchOutside(false);
        // A missing "extra_max" reads as 0, which gives an indeterminate bar.
        configureProgress(dialog, getArguments().getInt("extra_max", 0));
        if (savedInstanceState != null) {
            // Restores the value written at onSaveInstanceState.
            dialog.setProgress(savedInstanceState.getInt("extra_progress"));
        }
        return dialog;
    }

    private void configureProgress(ProgressDialogHelper dialog, int max) {
        // For example, max 50 gives a determinate bar from 0 to 50, while 0 or a negative value
        // gives an indeterminate one.
        if (max > 0) {
            dialog.setIndeterminate(false);
            dialog.setMax(max);
        } else {
            dialog.setIndeterminate(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If the dialog was never built, nothing is saved, and a later restore reads the default
        // 0.
        if (progressDialog != null) {
            outState.putInt("extra_progress", progressDialog.getProgress());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        notifyTarget();
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // Needs onCreateDialog to have run, since that is where progressDialog is set.
        progressDialog.setMessage(message);
    }

    public void setMax(int max) {
        configureProgress(progressDialog, max);
        // Writing the value back to the arguments means a rebuilt dialog uses the new maximum.
        getArguments().putInt("extra_max", max);
    }

    public void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    public TextView getMessageView() {
        return progressDialog.getMessageView();
    }

    public boolean isShowingDialog() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null
                && getRetainInstance()) {
            // Clearing the dismiss message stops the retained fragment's dialog from being
            // dismissed when its view is destroyed on a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Context getContext() {
        // Callers get the application context, never the activity.
        return super.getContext().getApplicationContext();
    }
}
