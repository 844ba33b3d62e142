/*
 * Confirmation step before emptying a folder: on confirmation it calls cancelResult and then opens
 * CleanFolderDialog for the folder id from its arguments, which performs the cleaning behind a
 * progress spinner.
 */
package ru.pelraro.ctrl.dialogs;

import android.support.v4.app.FragmentManager;

import gmail.google.mail.app.R;

public class CleanFolderConfirmDialog extends RepeatConfirmDialogFragment {

    public static CleanFolderConfirmDialog newInstance(long folderId) {
        CleanFolderConfirmDialog dialog = new CleanFolderConfirmDialog();
        dialog.setArguments(createArguments("", folderId, R.string.mailbox_clean_dialog_text_part_1,
                R.string.mailbox_clean_dialog_text_part_2));
        return dialog;
    }

    @Override
    protected void onConfirmed() {
        cancelResult();
        FragmentManager fm = getFragmentManager();
        // getFragmentManager is null once the fragment is detached; the cleaning dialog is then
        // not shown.
        if (fm != null) {
            ActionDialog dialog =
                    CleanFolderDialog.newInstance(getArguments().getLong("folder_id"));
            dialog.show(fm, "clean_folder_dialog_tag");
        }
    }

    @Override
    public boolean isCheckboxShown() {
        return false;
    }

    @Override
    boolean isConfirmationRequired() {
        return true;
    }
}
