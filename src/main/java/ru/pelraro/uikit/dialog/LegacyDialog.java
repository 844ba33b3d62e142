package ru.pelraro.uikit.dialog;

import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Makes the app's own themed alert dialog ({@link ThemedAlertDialog} with a
 * {@link DialogController}); used before Lollipop, and where the platform dialog cannot be made.
 */
public class LegacyDialog implements DialogFactory {

    @Override
    public CustomDialog createDialog(int themeResId, DialogController.AlertParams params) {
        ThemedAlertDialog dialog = new ThemedAlertDialog(params.context, themeResId, true);
        params.apply(dialog.controller);
        dialog.setCancelable(params.cancelable);
        if (params.cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(params.onCancelListener);
        if (params.fullScreen && dialog.getWindow() != null) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(attributes);
        }
        return dialog;
    }
}
