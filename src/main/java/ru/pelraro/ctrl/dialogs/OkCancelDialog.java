/*
 * OK/cancel dialog built on CustomDialog for ResultReceiverDialog clients, with the title, message
 * and optional button labels given as string resource ids in the arguments. onCreateDialog
 * resolves the title and message and substitutes the stock ok and cancel labels for missing ids.
 * It then wires the two buttons to cancelResult and finishWithDismiss.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.uikit.dialog.CustomDialog;

public class OkCancelDialog extends ResultReceiverDialog {

    public static OkCancelDialog newInstance(int title, int message, int ok, int cancel) {
        OkCancelDialog dialog = new OkCancelDialog();
        dialog.setArguments(createArguments(title, message, ok, cancel));
        return dialog;
    }

    protected static Bundle createMessageArguments(int title, int message) {
        Bundle arguments = new Bundle();
        arguments.putInt("extra_title_res", title);
        arguments.putInt("extra_message_res", message);
        return arguments;
    }

    /**
     * Button ids are stored alongside the title and message ids; passing 0 for either keeps the
     * default label.
     */
    protected static Bundle createArguments(int title, int message, int ok, int cancel) {
        Bundle arguments = createMessageArguments(title, message);
        arguments.putInt("extra_ok_res", ok);
        arguments.putInt("extra_cancel_res", cancel);
        return arguments;
    }

    protected String getTitleText() {
        return resolveText("extra_title", "extra_title_res");
    }

    protected String getMessageText() {
        return resolveText("extra_message", "extra_message_res");
    }

    /**
     * getInt yields 0 for a missing or zero id, and the text then comes from the literal key. This
     * class's factories never store "extra_title" or "extra_message", so a 0 id gives null text.
     */
    private String resolveText(String keyMessage, String keyRes) {
        int titleRes = getArguments().getInt(keyRes);
        return (titleRes != 0) ? getString(titleRes) : getArguments().getString(keyMessage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
        builder.setTitle(getTitleText());
        builder.setMessage(getMessageText());

        int okRes = getArguments().getInt("extra_ok_res");
        builder.setPositiveButton((okRes == 0) ? R.string.ok : okRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelResult();
            }
        });

        int cancelRes = getArguments().getInt("extra_cancel_res");
        // Same zero rule as the positive button, defaulting to R.string.cancel.
        builder.setNegativeButton((cancelRes == 0) ? R.string.cancel : cancelRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithDismiss();
            }
        });
        builder.setFullScreen();

        return builder.create().getDialog();
    }
}
