/*
 * Plain alert that shows the "message" argument under the app-name title, with a single OK button
 * whose listener is null.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import gmail.google.mail.app.R;

import ru.pelraro.uikit.dialog.CustomDialog;

public class SendErrorDialog extends DialogFragment {

    public static SendErrorDialog withMessage(String message) {
        SendErrorDialog dialog = new SendErrorDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // getArguments() is read without a null check, so the dialog must have been created
        // through withMessage or given equivalent arguments.
        return new CustomDialog
                .DialogBuilder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.ok, null)
                .create()
                .getDialog();
    }
}
