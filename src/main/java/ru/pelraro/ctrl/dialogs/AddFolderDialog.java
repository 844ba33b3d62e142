/*
 * Collects a new folder name in an edit dialog and rejects an empty, already used or
 * whitespace-only name with a toast. Otherwise it closes itself and opens a CreateFolderDialog,
 * which does the actual creation. The account name and the existing folders travel in the
 * arguments Bundle. The follow-up dialog is bound to this dialog's target fragment under
 * RequestCode.CREATE_FOLDER, so the caller gets its result from there.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.FolderEditDialog;
import ru.pelraro.ui.RequestCode;

public class AddFolderDialog extends FolderEditDialog {

    /**
     * The title comes from R.string.add_folder with no message resource. The folders are copied
     * into an ArrayList so that the list can be stored as a Serializable argument.
     */
    public static AddFolderDialog newInstance(String accountName, List<MailBoxFolder> existFolders) {
        AddFolderDialog dialog = new AddFolderDialog();
        Bundle args = createArguments(R.string.add_folder, 0);
        args.putString("account_name", accountName);
        args.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPositiveAction() {
        String folderName = getPasswordInput().getText().toString();
        // The checks run in this order: raw empty input, then a name conflict, then whitespace
        // only. A name such as "   " passes the first check, so it is caught by the third branch,
        // which also clears the field.
        if (TextUtils.isEmpty(folderName)) {
            Toast.makeText(getActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
        } else if (nameExists(folderName)) {
            Toast.makeText(getActivity(), getString(R.string.folder_name_conflict, folderName), Toast.LENGTH_LONG).show();
        } else if (folderName.trim().isEmpty()) {
            getPasswordInput().setText("");
            Toast.makeText(getActivity(), getString(R.string.folder_need_input_name), Toast.LENGTH_LONG).show();
        } else {
            // The dialog dismisses itself before the creating dialog is added. Both steps use
            // state-loss-tolerant calls, so they do not throw once the activity state has been
            // saved.
            dismissAllowingStateLoss();
            // The folder is built with id -1L from the input text, and the account name is taken
            // from the arguments.
            MailBoxFolder mailBoxFolder = new MailBoxFolder(getPasswordInput().getText().toString(), -1L);
            mailBoxFolder.setAccountName(getArguments().getString("account_name"));
            ActionDialog dialog = CreateFolderDialog.newInstance(mailBoxFolder);
            dialog.bindTarget(getTargetFragment(), RequestCode.CREATE_FOLDER);
            getFragmentManager().beginTransaction().add(dialog, "create_folder_dialog").commitAllowingStateLoss();
        }
    }
}
