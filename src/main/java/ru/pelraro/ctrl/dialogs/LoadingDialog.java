/*
 * Cancelable indeterminate progress dialog whose text comes from the "message" argument, falling
 * back to a stock loading string. When notifyTarget runs, it reports to the target fragment under
 * the loading-cancel request code.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;

public class LoadingDialog extends ProgressDialogFragment {

    public static LoadingDialog createWithMessage(String message) {
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.setArguments(createMessageArguments(message));
        return loadingDialog;
    }

    /**
     * Public so subclasses can build the same single-key arguments with their own text.
     */
    public static Bundle createMessageArguments(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        return args;
    }

    @Override
    protected ProgressDialogHelper buildDialog(Bundle savedInstanceState) {
        ProgressDialogHelper dialog = new ProgressDialogHelper(getActivity());
        dialog.setCancelable(true);
        dialog.setIndeterminateProgress(true);
        dialog.setCanceledOnTouchOutside(true);
        applyMessage(dialog);
        return dialog;
    }

    @Override
    protected void notifyTarget() {
        // Without a target fragment nothing is reported, and the result is always RESULT_OK with
        // no intent data.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(RequestCode.CANCEL_LOADING.id(), Activity.RESULT_OK, null);
        }
    }

    private void applyMessage(ProgressDialogHelper dialog) {
        // Null arguments, a missing key or an empty string all select the fallback text.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("message"))) {
            dialog.setProgressMessage(getArguments().getString("message"));
        } else {
            dialog.setProgressMessage(getResources().getText(R.string.loading));
        }
    }
}
