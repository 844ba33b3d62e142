/*
 * Folder list adapter that, on top of MailFoldersAdapter2's binding, highlights the folder
 * matching the data manager's current folder id and picks an icon per folder type. All Mail rows
 * show neither counter nor clean button. Trash and Spam show a clean button that calls
 * FolderCleanListener when they hold messages, and other folders show their unread count when it
 * is above zero.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.uikit.view.HightLightedLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailFoldersAdapter")
public class MailFoldersAdapter extends MailFoldersAdapter2 {

    private final FolderCleanListener folderCleanListener;

    public interface FolderCleanListener {
        void onCleanClick(MailBoxFolder folder);
    }

    public MailFoldersAdapter(Context context, FolderCleanListener folderCleanListener, FolderChangeListener listener) {
        super(context, listener, R.layout.folder_list_item);
        this.folderCleanListener = folderCleanListener;
    }

    @Override
    public void setFolders(List<MailBoxFolder> folders) {
        super.setFolders(folders);
    }

    /**
     * Title and row are highlighted together, and both are set on every bind so a recycled row
     * loses an old highlight.
     */
    @Override
    protected void bindFolder(final MailBoxFolder folder, View view, int position) {
        super.bindFolder(folder, view, position);

        ((HighlightedTextView) getTitleView()).setHighlighted(folder.getId().longValue() == getDataManager().getCurrentFolderId());
        ((HightLightedLayout) view).setHighlighted(folder.getId().longValue() == getDataManager().getCurrentFolderId());

        bindCounterAndClean(folder, view);
    }

    private void bindCounterAndClean(MailBoxFolder folder, View view) {
        TextView counterView = (TextView) view.findViewById(R.id.counter);
        TextView cleanButton = (TextView) view.findViewById(R.id.button_clean);

        // Each branch hides the view it does not use, because row views are reused across folder
        // types.
        if (MailBoxFolder.isAllMail(folder)) {
            cleanButton.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
        } else if (MailBoxFolder.isTrash(folder) || MailBoxFolder.isSpam(folder)) {
            counterView.setVisibility(View.GONE);
            bindCleanButton(folder, cleanButton);
        } else {
            cleanButton.setVisibility(View.GONE);
            bindUnreadCounter(folder, counterView);
        }
    }

    private void bindCleanButton(final MailBoxFolder folder, TextView cleanButton) {
        if (folder.getMessagesCount() > 0) {
            cleanButton.setVisibility(View.VISIBLE);
            // A new listener captures this row's folder on every bind, and a null clean listener
            // makes clicks do nothing.
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (folderCleanListener != null) {
                        folderCleanListener.onCleanClick(folder);
                    }
                }
            });
        } else {
            cleanButton.setVisibility(View.GONE);
        }
    }

    private void bindUnreadCounter(MailBoxFolder folder, TextView counterView) {
        final int unreadCount = folder.getUnreadMessagesCount();
        if (unreadCount > 0) {
            counterView.setText(String.valueOf(unreadCount));
            counterView.setVisibility(View.VISIBLE);
        } else {
            counterView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order and the first match wins, so a restricted folder gets the lock icon
     * whatever its type; folders matching no check get the generic icon.
     */
    @Override
    protected int getFolderIconRes(MailBoxFolder mailFolder) {
        return mailFolder.isAccessRestricted() ? R.drawable.ic_folder_lock : MailBoxFolder.isIncoming(mailFolder) ? R.drawable.ic_folder_inbox
                : MailBoxFolder.isSpam(mailFolder) ? R.drawable.ic_folder_spam : MailBoxFolder.isSent(mailFolder) ? R.drawable.ic_folder_sent
                : MailBoxFolder.isDraft(mailFolder) ? R.drawable.ic_folder_drafts : MailBoxFolder.isTrash(mailFolder) ? R.drawable.ic_folder_trash
                : MailBoxFolder.isAllMail(mailFolder) ? R.drawable.ic_folder_archive : MailBoxFolder.isVirtualFlagged(mailFolder) ? R.drawable.ic_folder_flagged
                : MailBoxFolder.isVirtualUnread(mailFolder) ? R.drawable.ic_folder_unread : MailBoxFolder.isVirtualWithAttachments(mailFolder) ? R.drawable.ic_folder_attachments : R.drawable.ic_folder;
    }
}
