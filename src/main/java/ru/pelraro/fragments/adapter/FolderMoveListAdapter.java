/*
 * Lists mail folders as targets for a move, using its own row layout and dark folder icons, and
 * disables the rows of folders whose ids were passed as excluded. The excluded ids are copied into
 * a private list at construction, so later changes to the caller's list have no effect.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderMoveListAdapter extends MailFoldersAdapter2 {

    private final List<Long> excludedIds = new ArrayList<Long>();

    public FolderMoveListAdapter(Context context, List<Long> excludedFolderIds, FolderChangeListener listener) {
        super(context, listener, R.layout.folder_move_list_item);
        // A null list means no folder is excluded.
        if (excludedFolderIds != null) {
            excludedIds.addAll(excludedFolderIds);
        }
    }

    @Override
    protected void bindFolder(MailBoxFolder folder, View itemRoot, int position) {
        super.bindFolder(folder, itemRoot, position);
        // Mirrors isEnabled, so excluded rows also look disabled instead of only refusing clicks.
        itemRoot.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        long id = getFolder(position).getId();
        // The long id is boxed to Long here, so contains compares by value through equals.
        return !excludedIds.contains(id);
    }

    @Override
    protected int getFolderIconRes(MailBoxFolder folder) {
        return folder.isAccessRestricted() ? R.drawable.ic_folder_lock_dark :
                MailBoxFolder.isIncoming(folder) ? R.drawable.ic_folder_inbox_dark :
                        MailBoxFolder.isSpam(folder) ? R.drawable.ic_folder_spam_dark :
                                MailBoxFolder.isSent(folder) ? R.drawable.ic_folder_sent_dark :
                                        MailBoxFolder.isDraft(folder) ? R.drawable.ic_folder_drafts_dark :
                                                MailBoxFolder.isTrash(folder) ? R.drawable.ic_folder_trash_dark :
                                                        MailBoxFolder.isAllMail(folder) ? R.drawable.ic_folder_archive_dark : R.drawable.ic_folder_dark;
    }
}
