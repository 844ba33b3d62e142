/*
 * Shows folders for management, each row with an icon, the folder name and edit and delete
 * buttons. The folder list is replaced wholesale through setFolders, and each bind reads the
 * current list, so child-folder checks see it as it is now. Both buttons carry the bound folder as
 * their tag and share the click listeners given to the constructor, so a listener learns which
 * folder was hit from the view's tag. Rows also carry their position under the folder_list tag
 * key.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Starts empty and is replaced, not copied, by setFolders.
     */
    private List<MailBoxFolder> folders2;
    private final View.OnClickListener editClickListener;
    private final View.OnClickListener deleteClickListener;

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public FolderSettingsAdapter(Context context, View.OnClickListener editClickListener,
                                 View.OnClickListener deleteClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.folders2 = new ArrayList<MailBoxFolder>();
        this.editClickListener = editClickListener;
        this.deleteClickListener = deleteClickListener;
    }

    public void setFolders(List<MailBoxFolder> folders) {
        // Stores the caller's list itself and does not call notifyDataSetChanged.
        this.folders2 = folders;
    }

    public List<MailBoxFolder> getFolders() {
        return folders2;
    }

    @Override
    public int getCount() {
        return folders2.size();
    }

    public MailBoxFolder getFolder(int position) {
        return folders2.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the folder ids.
        return folders2.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailBoxFolder folder = getFolder(position);
        // A null folder leaves the row unbound.
        if (folder != null) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.folder_settings_list_item, null);
                // The holder caches the four child views, so rebinding a recycled row skips
                // findViewById.
                convertView.setTag(new FolderViewHolder((ImageView) convertView.findViewById(R.id.left_icon), (TextView) convertView.findViewById(R.id.text),
                        convertView.findViewById(R.id.edit), convertView.findViewById(R.id.delete)));
            }
            bindHolder(folder, (FolderViewHolder) convertView.getTag(), position);
        }
        // Set on every call, recycled or not, so the position tag matches the row's current
        // position.
        convertView.setTag(R.id.folder_list, position);
        return convertView;
    }

    protected void bindHolder(MailBoxFolder folder, FolderViewHolder holder, int position) {
        // Padding is reset in both branches because a recycled row may carry a sub-folder indent.
        if (folder.isSubFolder()) {
            holder.icon.setPadding((int) context.getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
        } else {
            holder.icon.setPadding(0, 0, 0, 0);
        }
        holder.icon.setImageResource(getFolderIcon(folder));
        holder.title.setText(folder.getName(context));
        View editButton = holder.editButton;
        // Both buttons share one visibility rule, so a folder shows either both actions or
        // neither.
        editButton.setVisibility(canEditFolder(folder) ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(editClickListener);
        // The tag tells the shared listener which folder this button belongs to, and it is reset
        // on every bind for recycled rows.
        editButton.setTag(folder);
        View deleteButton = holder.deleteButton;
        deleteButton.setVisibility(canEditFolder(folder) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setTag(folder);
    }

    protected int getFolderIcon(MailBoxFolder folder) {
        // Checks run in order and the first match wins, so a restricted inbox gets the lock icon,
        // and a folder matching none gets the plain folder icon.
        return folder.isAccessRestricted() ? R.drawable.ic_folder_lock_dark :
                MailBoxFolder.isIncoming(folder) ? R.drawable.ic_folder_inbox_dark :
                        MailBoxFolder.isSpam(folder) ? R.drawable.ic_folder_spam_dark :
                                MailBoxFolder.isSent(folder) ? R.drawable.ic_folder_sent_dark :
                                        MailBoxFolder.isDraft(folder) ? R.drawable.ic_folder_drafts_dark :
                                                MailBoxFolder.isTrash(folder) ? R.drawable.ic_folder_trash_dark :
                                                        MailBoxFolder.isAllMail(folder) ? R.drawable.ic_folder_archive_dark : R.drawable.ic_folder_dark;
    }

    // Reserved folder ids, restricted folders and folders with subfolders can't be edited or deleted
    private boolean canEditFolder(MailBoxFolder folder) {
        // The id checks come before the restriction check and the child scan, so reserved folders
        // never trigger the list scan.
        return !(folder.getId() == 0L || folder.getId() == 500000L ||
                folder.getId() == 500001L || folder.getId() == 950L ||
                folder.getId() == 500002L || folder.getId() == 500009L ||
                folder.isAccessRestricted() || hasChildFolder(folder.getId()));
    }

    private boolean hasChildFolder(long parentId) {
        // Linear scan over every folder per call, so binding n rows can take up to n squared
        // comparisons.
        for (MailBoxFolder folder : folders2) {
            if (folder.getParentId() == parentId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain holder stored as the row's default tag, with its fields set once when the row is
     * inflated.
     */
    static class FolderViewHolder {

        private ImageView icon;
        private TextView title;
        private View editButton;
        private View deleteButton;

        public FolderViewHolder(ImageView icon, TextView title, View editButton, View deleteButton) {
            this.icon = icon;
            this.title = title;
            this.editButton = editButton;
            this.deleteButton = deleteButton;
        }
    }
}
