/*
 * Lists mail folders in a classic AdapterView, with subclasses picking each folder's icon. On
 * construction it registers a ResourceObserver for account, folder and message content with the
 * CommonDataManager, and any change or invalidation is passed on to the FolderChangeListener;
 * unregisterFolderObserver must be called to stop those callbacks. The folder list is supplied
 * from outside through setFolders, and each row is bound with a folder tag, a type tag, subfolder
 * padding, an icon and a name.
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
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailFoldersAdapter")
public abstract class MailFoldersAdapter2 extends BaseAdapter {

    private final LayoutInflater inflater;

    private final Context context;

    private final CommonDataManager dataManager;

    private final ResourceObserver folderObserver;

    private final FolderChangeListener listener;
    private List<MailBoxFolder> folders;
    /**
     * These hold only the icon and title views of the row bound last, not of any particular
     * folder.
     */
    private ImageView iconView;
    private TextView titleView;
    private int layoutRes;

    public MailFoldersAdapter2(Context context, final FolderChangeListener listener, int layoutRes) {
        this.folderObserver = new ResourceObserver("vnd.android.cursor.item/vnd.gmail.google.mail.app.content.accounts",
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.accounts", "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.folder",
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder", "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message") {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyListener();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                // Invalidation is treated as a change, so the listener is notified in both cases.
                onChanged();
            }
        };
        this.context = context;
        inflater = LayoutInflater.from(context);
        dataManager = CommonDataManager.from(context);
        // Registration lasts until unregisterFolderObserver is called, so the data manager keeps
        // this adapter and its listener until then.
        dataManager.registerObserver(folderObserver);
        // Starts empty, so getCount is 0 until setFolders supplies a list.
        folders = new ArrayList<>();
        this.listener = listener;
        this.layoutRes = layoutRes;
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MailBoxFolder folder = getFolder(position);
        if (folder != null) {
            if (convertView == null) {
                // Inflating without a parent means any layout parameters on the root of layoutRes
                // are ignored.
                convertView = inflater.inflate(layoutRes, null);
            }
            bindFolder(folder, convertView, position);
        }
        // The position is stored under its own key so it does not overwrite the folder stored as
        // the view's default tag in bindFolder.
        convertView.setTag(R.id.folder_list, position);
        return convertView;
    }

    protected void bindFolder(MailBoxFolder folder, View view, int position) {
        view.setTag(folder);
        setFolderTag(folder, view);
        iconView = (ImageView) view.findViewById(R.id.left_icon);
        if (folder.isSubFolder()) {
            // Subfolders get a left inset on their icon; other folders reset it to zero, because a
            // recycled view may still carry the subfolder padding.
            int leftPadding = (int) context.getResources().getDimension(R.dimen.subfolder_padding);
            iconView.setPadding(leftPadding, 0, 0, 0);
        } else {
            iconView.setPadding(0, 0, 0, 0);
        }
        iconView.setImageResource(getFolderIconRes(folder));
        titleView = (TextView) view.findViewById(R.id.text);
        titleView.setText(folder.getName(getContext()));
    }

    protected abstract int getFolderIconRes(MailBoxFolder folder);

    public Context getContext() {
        return context;
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public void unregisterFolderObserver() {
        dataManager.unregisterObserver(folderObserver);
    }

    public void notifyListener() {
        listener.onFoldersChanged();
    }

    public void setFolders(List<MailBoxFolder> folders) {
        // The list reference is kept as given rather than copied.
        this.folders = folders;
        notifyDataSetChanged();
    }

    public TextView getTitleView() {
        // Returns the title of the row bound last, or null before any row has been bound.
        return titleView;
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end get -1 rather than throwing, unlike getFolder.
        return position < folders.size() ? getFolder(position).getId() : -1;
    }

    protected void setFolderTag(MailBoxFolder folder, View folderView) {
        // The checks run in order and the first match wins, so a folder that passes more than one
        // check gets the tag of the earliest one; anything unmatched gets the usual folder tag.
        if (MailBoxFolder.isIncoming(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
        } else if (MailBoxFolder.isDraft(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
        } else if (MailBoxFolder.isSent(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
        } else if (MailBoxFolder.isSpam(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
        } else if (MailBoxFolder.isTrash(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
        } else if (MailBoxFolder.isAllMail(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_all_mail_folder));
        } else if (MailBoxFolder.isVirtualFlagged(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_flagged_folder));
        } else if (MailBoxFolder.isVirtualUnread(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_unread_folder));
        } else if (MailBoxFolder.isVirtualWithAttachments(folder)) {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_with_attachments_folder));
        } else {
            folderView.setTag(R.id.folder_tag_key, context.getString(R.string.tag_usual_folder));
        }
    }

    public interface FolderChangeListener {
        void onFoldersChanged();
    }
}
