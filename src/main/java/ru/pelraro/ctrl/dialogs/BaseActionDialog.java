/*
 * Confirmation dialog built on CustomDialog whose title, message and button labels come from
 * fragment arguments. The three newInstance factories differ only in which keys they fill: literal
 * strings, string resource ids, or resource ids plus custom button labels. onCreateDialog reads
 * them back through resolveText, which prefers a resource id over literal text. When no button
 * resource was given, it falls back to the stock ok and cancel labels.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.uikit.dialog.CustomDialog;

public class BaseActionDialog extends AbstractAccessDialogFragment {

    public static BaseActionDialog newInstance(String title, String message) {
        BaseActionDialog dialog = new BaseActionDialog();
        dialog.setArguments(createTextArguments(title, message));
        return dialog;
    }

    public static BaseActionDialog newInstance(int title, int message) {
        BaseActionDialog dialog = new BaseActionDialog();
        dialog.setArguments(createResArguments(title, message));
        return dialog;
    }

    public static BaseActionDialog newInstance(int title, int message, int ok, int cancel) {
        BaseActionDialog dialog = new BaseActionDialog();
        dialog.setArguments(createButtonArguments(title, message, ok, cancel));
        return dialog;
    }

    protected static Bundle createTextArguments(String title, String message) {
        Bundle arguments = new Bundle();
        arguments.putString("extra_title", title);
        arguments.putString("extra_message", message);
        return arguments;
    }

    protected static Bundle createResArguments(int title, int message) {
        Bundle arguments = new Bundle();
        arguments.putInt("extra_title_res", title);
        arguments.putInt("extra_message_res", message);
        return arguments;
    }

    /**
     * Builds on the resource bundle, so dialogs with custom buttons still carry a resource-based
     * title and message.
     */
    protected static Bundle createButtonArguments(int title, int message, int ok, int cancel) {
        Bundle arguments = createResArguments(title, message);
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
     * Bundle.getInt returns 0 for a missing key, so a non-zero id wins. For example,
     * newInstance("Delete", "Sure?") stores no ids, the id reads as 0, and getTitleText returns
     * "Delete".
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

        // 0 means createButtonArguments was not used, so the label falls back to R.string.ok.
        int okRes = getArguments().getInt("extra_ok_res");
        builder.setPositiveButton((okRes == 0) ? R.string.ok : okRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelResult();
            }
        });

        // Same rule as the positive button, falling back to R.string.cancel.
        int cancelRes = getArguments().getInt("extra_cancel_res");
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
