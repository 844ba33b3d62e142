package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;

import ru.pelraro.uikit.dialog.ProgressDialogHelper;

/**
 * A progress dialog with a title, a message and a cancel button that calls the given listener.
 * Its progress shows as plain numbers (see {@link FileSendingProgressDialog} for sizes).
 */
public class CancelableProgressDialog extends ProgressDialogHelper {

    public CancelableProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelCallback) {
        super(context);
        setTitle(title);
        setMessage(message);
        setCancelable(true);
        setCancelButton(context.getString(android.R.string.cancel), cancelCallback);
    }
}
