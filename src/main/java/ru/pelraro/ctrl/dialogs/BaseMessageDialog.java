/*
 * Yes/no dialog whose subclasses supply the title and message resource ids and handle each button
 * through onPositive and onNegative; onCreateDialog wires those hooks into a full-screen
 * CustomDialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import gmail.google.mail.app.R;

import ru.pelraro.uikit.dialog.CustomDialog;

public abstract class BaseMessageDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(getActivity());
        builder.setTitle(getTitleRes());
        builder.setMessage(getMessageRes());

        // Button labels are fixed to yes and no; only the title and message vary per subclass.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositive();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegative();
            }
        });
        builder.setFullScreen();
        return builder.create().getDialog();
    }

    /**
     * The abstract hooks are package-private, so only classes in this package can implement them.
     */
    abstract int getTitleRes();

    abstract int getMessageRes();

    abstract void onPositive();

    abstract void onNegative();
}
