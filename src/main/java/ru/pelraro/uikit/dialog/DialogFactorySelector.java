/*
 * Chooses the dialog implementation by platform level: Lollipop (API 21) and newer get
 * LollipopDialogFactory, older ones LegacyDialog, each given the same theme and params.
 */
package ru.pelraro.uikit.dialog;

import android.os.Build;

public class DialogFactorySelector implements DialogFactory {
    @Override
    public CustomDialog createDialog(int themeResId, DialogController.AlertParams params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopDialogFactory().createDialog(themeResId, params);
        }
        return new LegacyDialog().createDialog(themeResId, params);
    }
}
