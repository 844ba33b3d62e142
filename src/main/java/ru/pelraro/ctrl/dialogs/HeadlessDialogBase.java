/*
 * An action dialog that calls setShowsDialog(false) in onCreate, so subclasses run their action as
 * a plain fragment without showing a dialog window.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

abstract class HeadlessDialogBase extends ActionDialog {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
    }
}
