/*
 * Abstract dialog base that looks up the shared CommonDataManager for the host activity each time
 * the fragment attaches, keeping it in a private field for the fragment's attached lifetime.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class DataManagerDialog extends AbstractAccessDialogFragment {

    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
