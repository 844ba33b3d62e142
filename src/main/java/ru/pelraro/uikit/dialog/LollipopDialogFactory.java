/*
 * Builds a ModernDialog from the given params and theme id, on every call.
 */
package ru.pelraro.uikit.dialog;

public class LollipopDialogFactory implements DialogFactory {
    @Override
    public CustomDialog createDialog(int themeResId, DialogController.AlertParams params) {
        return new ModernDialog(params, themeResId);
    }
}
