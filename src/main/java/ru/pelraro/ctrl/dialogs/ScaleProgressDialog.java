/*
 * Loading dialog for image scaling that cannot be dismissed by touching outside it. Cancelling it,
 * for example with the back button, cancels the command given through setCommand, if one was set.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;

public class ScaleProgressDialog extends LoadingDialog {
    private Cancelable command;

    public static ScaleProgressDialog newInstance(Context context) {
        ScaleProgressDialog dialog = new ScaleProgressDialog();
        dialog.setArguments(createMessageArguments(context.getString(R.string.send_mail_scale_image_attachments_progress)));
        return dialog;
    }

    public void setCommand(Cancelable command) {
        this.command = command;
    }

    @Override
    protected ProgressDialogHelper buildDialog(Bundle savedInstanceState) {
        ProgressDialogHelper dialog = super.buildDialog(savedInstanceState);
        // This replaces the true set by LoadingDialog.buildDialog, while setCancelable(true) is
        // kept, so back-button cancel still reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (command != null) {
            command.cancel();
        }
    }
}
