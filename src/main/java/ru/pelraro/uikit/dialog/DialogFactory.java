/*
 * Builds a CustomDialog from a theme id and collected alert parameters.
 */
package ru.pelraro.uikit.dialog;

public interface DialogFactory {
    CustomDialog createDialog(int themeResId, DialogController.AlertParams params);
}
