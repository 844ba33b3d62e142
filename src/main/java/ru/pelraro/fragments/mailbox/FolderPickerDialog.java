/*
 * Folder picker dialog for one account. newInstance builds the base FolderSelectDialog arguments
 * from the title and preselected folder ids, then adds the account name. createAdapter builds a
 * LongIdListAdapter from those ids and the account, with this dialog as its FolderListView, and
 * posts a FolderPickerLoadEvent for the account. setFolders passes a folder list into the adapter
 * that getAdapter returns. A chosen folder is reported to the target fragment as an OK result
 * carrying the folder's id and display name.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import java.util.List;

import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.fragments.adapter.LongIdListAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2;
import ru.pelraro.mailbox.content.GetFoldersEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderPickerDialog extends FolderSelectDialog implements FolderListView {

    public static FolderSelectDialog newInstance(String accountName, @StringRes int titleId, long... pFolderIds) {
        FolderSelectDialog folderPickerDialog = new FolderPickerDialog();
        Bundle args = createArguments(titleId, null, pFolderIds);
        args.putString("extra_account_name", accountName);
        folderPickerDialog.setArguments(args);
        return folderPickerDialog;
    }

    @Override
    protected MailFoldersAdapter2 createAdapter(Context context) {
        String accountName = getArguments().getString("extra_account_name");
        final LongIdListAdapter adapter = new LongIdListAdapter(context, getFolderIds(), accountName, this);
        // The load is posted while the adapter is being built, so the adapter is returned before
        // any folders arrive.
        loadFolders(context, accountName);
        return adapter;
    }

    private void loadFolders(Context context, String accountName) {
        postAccessEvent(new FolderPickerLoadEvent(this, accountName));
    }

    @Override
    public void setFolders(List<MailBoxFolder> folders) {
        getAdapter().setFolders(folders);
    }

    @Override
    protected void onFolderSelected(MailBoxFolder folder) {
        // Without a target fragment a selection reports nothing.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra("folder_id", folder.getId());
            intent.putExtra("folder_name", folder.getName(getActivity()));
            // Calls the target's onActivityResult directly, with the request code the target was
            // set with.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        }
    }

    private static final class FolderPickerLoadEvent extends GetFoldersEvent<FolderPickerDialog> {

        private static final long serialVersionUID = -3217559768437682474L;

        protected FolderPickerLoadEvent(FolderPickerDialog target, String accountName) {
            super(target, accountName);
        }

        @Override
        public void onEventComplete() {
            FolderPickerDialog target = getFragmentOrThrow();
            // Removes the finished event from the dialog's detachable list.
            target.removeDetachable(this);
        }
    }
}
