package ru.pelraro.ui;

import android.os.Bundle;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.BaseActionDialog;
import ru.pelraro.ctrl.dialogs.DeleteFolderProgressDialog;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Asks whether to delete a folder; confirming starts the deletion (DeleteFolderProgressDialog),
 * which reports to this dialog's target under its request code.
 */
public class DeleteFolderDialog extends BaseActionDialog {

    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        Bundle args = createResArguments(R.string.delete_folder, R.string.delete_folder_confirmation);
        args.putSerializable("extra_folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    private MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("extra_folder");
    }

    /**
     * The question names the folder.
     */
    @Override
    protected String getMessageText() {
        return getString(R.string.delete_folder_confirmation, getFolder().getName(getActivity()));
    }

    /**
     * The OK button: the deletion starts, bound to the same target and request code.
     */
    @Override
    protected void cancelResult() {
        DeleteFolderProgressDialog dialog = DeleteFolderProgressDialog.newInstance(getFolder());
        dialog.bindTarget(getTargetFragment(), RequestCode.from(getTargetRequestCode()));
        getFragmentManager().beginTransaction().add(dialog, "delete_folder_progress_dialog").commitAllowingStateLoss();
    }
}
