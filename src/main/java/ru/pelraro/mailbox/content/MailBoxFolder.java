package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;

import java.io.Serializable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A mail folder of one account. Its id is the server's folder id: 0 is the inbox, 950 spam,
 * 500000 sent, 500001 drafts, 500002 trash and 500009 the archive; the virtual folders -2, -3 and
 * -4 (all unread, all flagged, all with attachments) exist only in the app and are never stored.
 */
@DatabaseTable(tableName = "folder")
public class MailBoxFolder implements Parcelable, Serializable, Comparable<MailBoxFolder>, Identifier<Long>, RawId<Integer> {

    private static final long serialVersionUID = 2735436218733052941L;

    public static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content/account");

    public static final long FOLDER_ID_INBOX = 0L;
    public static final long FOLDER_ID_SPAM = 950L;
    public static final long FOLDER_ID_SENT = 500000L;
    public static final long FOLDER_ID_DRAFTS = 500001L;
    public static final long FOLDER_ID_TRASH = 500002L;
    public static final long FOLDER_ID_ARCHIVE = 500009L;
    public static final long FOLDER_ID_ALL_UNREAD = -2L;
    public static final long FOLDER_ID_ALL_FLAGGED = -3L;
    public static final long FOLDER_ID_WITH_ATTACHMENTS = -4L;

    /**
     * Access type of a folder that needs its own password.
     */
    public static final int ACCESS_TYPE_RESTRICTED = 1;

    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer mGeneratedId;
    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private long mId;
    @DatabaseField(columnName = "account", uniqueCombo = true)
    private String mAccountName;
    @DatabaseField(columnName = "name")
    private String mName;
    /**
     * The IMAP path of the folder; the server protocol leaves it empty.
     */
    @DatabaseField(columnName = "full_name")
    private String mFullName;
    @DatabaseField(columnName = "messages_count")
    private int mMessagesCount;
    @DatabaseField(columnName = "unread_count")
    private int mUnreadMessagesCount;
    @DatabaseField(columnName = "threads_count")
    private int mThreadsCount;
    @DatabaseField(columnName = "unread_threads_count")
    private int mUnreadThreadsCount;
    @DatabaseField(columnName = "parent")
    private long mParentId = -1L;
    @DatabaseField(columnName = "is_sub_folder")
    private boolean mSubFolder;
    @DatabaseField(columnName = "access_type")
    private int mAccessType;
    @DatabaseField(columnName = "collector_id")
    private long mCollectorId;
    @DatabaseField(columnName = "folder_index")
    private int mIndex;
    @DatabaseField(columnName = "last_message_id")
    private String mLastMessageId;
    @DatabaseField(columnName = "messages_last_modified")
    private long mMessagesLastModified;
    @DatabaseField(columnName = "threads_last_modified")
    private long mThreadsLastModified;

    public MailBoxFolder() {
    }

    public MailBoxFolder(String name, long id) {
        mName = name;
        mId = id;
    }

    /**
     * Reads a folder of the mail list response, a positional array:
     * [id, name, messages total, messages unread, parent id, has parent (0/1), needs password
     * (0/1), threads total, threads unread]; the thread counters may be missing.
     */
    public MailBoxFolder(JSONArray json) {
        mId = json.optLong(0);
        mName = json.optString(1, null);
        mMessagesCount = json.optInt(2);
        mUnreadMessagesCount = json.optInt(3);
        mParentId = json.optLong(4, -1L);
        mSubFolder = json.optInt(5) != 0;
        mAccessType = json.optInt(6) != 0 ? ACCESS_TYPE_RESTRICTED : 0;
        mThreadsCount = json.optInt(7);
        mUnreadThreadsCount = json.optInt(8);
    }

    protected MailBoxFolder(Parcel in) {
        mGeneratedId = (Integer) in.readValue(Integer.class.getClassLoader());
        mId = in.readLong();
        mAccountName = in.readString();
        mName = in.readString();
        mFullName = in.readString();
        mMessagesCount = in.readInt();
        mUnreadMessagesCount = in.readInt();
        mThreadsCount = in.readInt();
        mUnreadThreadsCount = in.readInt();
        mParentId = in.readLong();
        mSubFolder = in.readInt() != 0;
        mAccessType = in.readInt();
        mCollectorId = in.readLong();
        mIndex = in.readInt();
        mLastMessageId = in.readString();
        mMessagesLastModified = in.readLong();
        mThreadsLastModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mGeneratedId);
        dest.writeLong(mId);
        dest.writeString(mAccountName);
        dest.writeString(mName);
        dest.writeString(mFullName);
        dest.writeInt(mMessagesCount);
        dest.writeInt(mUnreadMessagesCount);
        dest.writeInt(mThreadsCount);
        dest.writeInt(mUnreadThreadsCount);
        dest.writeLong(mParentId);
        dest.writeInt(mSubFolder ? 1 : 0);
        dest.writeInt(mAccessType);
        dest.writeLong(mCollectorId);
        dest.writeInt(mIndex);
        dest.writeString(mLastMessageId);
        dest.writeLong(mMessagesLastModified);
        dest.writeLong(mThreadsLastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MailBoxFolder> CREATOR = new Creator<MailBoxFolder>() {
        @Override
        public MailBoxFolder createFromParcel(Parcel in) {
            return new MailBoxFolder(in);
        }

        @Override
        public MailBoxFolder[] newArray(int size) {
            return new MailBoxFolder[size];
        }
    };

    /**
     * Copies every field but the row id from source onto target; the last message id and the
     * last-modified stamps only where the source has them, since a folder of the server's list
     * comes without them.
     */
    public static void map(MailBoxFolder source, MailBoxFolder target) {
        target.mId = source.mId;
        target.mAccountName = source.mAccountName;
        target.mName = source.mName;
        target.mFullName = source.mFullName;
        target.mMessagesCount = source.mMessagesCount;
        target.mUnreadMessagesCount = source.mUnreadMessagesCount;
        target.mThreadsCount = source.mThreadsCount;
        target.mUnreadThreadsCount = source.mUnreadThreadsCount;
        target.mParentId = source.mParentId;
        target.mSubFolder = source.mSubFolder;
        target.mAccessType = source.mAccessType;
        target.mCollectorId = source.mCollectorId;
        target.mIndex = source.mIndex;
        target.mLastMessageId = source.mLastMessageId != null ? source.mLastMessageId : target.mLastMessageId;
        target.mMessagesLastModified = source.mMessagesLastModified != 0 ? source.mMessagesLastModified : target.mMessagesLastModified;
        target.mThreadsLastModified = source.mThreadsLastModified != 0 ? source.mThreadsLastModified : target.mThreadsLastModified;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(Integer generatedId) {
        mGeneratedId = generatedId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public String getName() {
        return mName;
    }

    /**
     * The name to show; a folder the server sent without a name shows its path.
     */
    public String getName(Context context) {
        return TextUtils.isEmpty(mName) ? mFullName : mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        mUnreadMessagesCount = unreadMessagesCount;
    }

    public void setUnreadCount(int unreadCount) {
        setUnreadMessagesCount(unreadCount);
    }

    public int getThreadsCount() {
        return mThreadsCount;
    }

    public void setThreadsCount(int threadsCount) {
        mThreadsCount = threadsCount;
    }

    public void setUnreadThreadsCount(int unreadThreadsCount) {
        mUnreadThreadsCount = unreadThreadsCount;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public boolean isSubFolder() {
        return mSubFolder;
    }

    public void setSubFolder(boolean subFolder) {
        mSubFolder = subFolder;
    }

    public int getAccessType() {
        return mAccessType;
    }

    public void setAccessType(int accessType) {
        mAccessType = accessType;
    }

    /**
     * True for a folder that needs its own password before its content can be read.
     */
    public boolean isAccessRestricted() {
        return mAccessType == ACCESS_TYPE_RESTRICTED;
    }

    public long getCollectorId() {
        return mCollectorId;
    }

    public void setCollectorId(long collectorId) {
        mCollectorId = collectorId;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    public long getMessagesLastModified() {
        return mMessagesLastModified;
    }

    public void setMessagesLastModified(long messagesLastModified) {
        mMessagesLastModified = messagesLastModified;
    }

    public long getThreadsLastModified() {
        return mThreadsLastModified;
    }

    public void setThreadsLastModified(long threadsLastModified) {
        mThreadsLastModified = threadsLastModified;
    }

    /**
     * Marks the stored counters as changed here, so that the next check asks the server for the
     * folder's content again (1 is the stamp migrations give folders of unknown state).
     */
    public void resetLastModified() {
        mMessagesLastModified = 1L;
        mThreadsLastModified = 1L;
    }

    /**
     * The name of a folder the data manager knows for the current account, or null.
     */
    public static String getName(Context context, long folderId) {
        MailBoxFolder folder = CommonDataManager.from(context).getFolder(null, folderId);
        return folder != null ? folder.getName(context) : null;
    }

    /**
     * The folder name used in analytics events; folders of the user are all "Custom".
     */
    public static String getStatisticName(Long folderId) {
        if (folderId == null) {
            return "Unknown";
        }
        switch ((int) folderId.longValue()) {
            case (int) FOLDER_ID_INBOX:
                return "Inbox";
            case (int) FOLDER_ID_SPAM:
                return "Spam";
            case (int) FOLDER_ID_SENT:
                return "Sent";
            case (int) FOLDER_ID_DRAFTS:
                return "Drafts";
            case (int) FOLDER_ID_TRASH:
                return "Trash";
            case (int) FOLDER_ID_ARCHIVE:
                return "Archive";
            case (int) FOLDER_ID_ALL_UNREAD:
                return "Unread";
            case (int) FOLDER_ID_ALL_FLAGGED:
                return "Flagged";
            case (int) FOLDER_ID_WITH_ATTACHMENTS:
                return "WithAttachments";
            default:
                return "Custom";
        }
    }

    private static boolean hasId(MailBoxFolder folder, long id) {
        return folder != null && folder.mId == id;
    }

    public static boolean isIncoming(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_INBOX);
    }

    public static boolean isSent(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_SENT);
    }

    public static boolean isDraft(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_DRAFTS);
    }

    public static boolean isTrash(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_TRASH);
    }

    public static boolean isSpam(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_SPAM);
    }

    public static boolean isAllMail(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_ARCHIVE);
    }

    public static boolean isVirtualUnread(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_ALL_UNREAD);
    }

    public static boolean isVirtualFlagged(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_ALL_FLAGGED);
    }

    public static boolean isVirtualWithAttachments(MailBoxFolder folder) {
        return hasId(folder, FOLDER_ID_WITH_ATTACHMENTS);
    }

    public static boolean isVirtual(long folderId) {
        return folderId == FOLDER_ID_ALL_UNREAD || folderId == FOLDER_ID_ALL_FLAGGED
                || folderId == FOLDER_ID_WITH_ATTACHMENTS;
    }

    public static boolean isVirtual(MailBoxFolder folder) {
        return folder != null && isVirtual(folder.mId);
    }

    /**
     * Threads are shown in every real folder but spam and drafts, whose messages are never
     * grouped.
     */
    public static boolean isThreadEnabled(long folderId) {
        return !isVirtual(folderId) && folderId != FOLDER_ID_SPAM && folderId != FOLDER_ID_DRAFTS;
    }

    /**
     * The list filters (unread, flagged, with attachments) apply to real folders only.
     */
    public static boolean supportFilter(MailBoxFolder folder) {
        return folder != null && !isVirtual(folder);
    }

    /**
     * In the order the server lists the folders, then by id.
     */
    @Override
    public int compareTo(MailBoxFolder another) {
        if (mIndex != another.mIndex) {
            return mIndex < another.mIndex ? -1 : 1;
        }
        return mId < another.mId ? -1 : (mId == another.mId ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailBoxFolder that = (MailBoxFolder) o;
        // what the server tells of a folder: a folder whose name, counts or place differ from the
        // stored one is a changed folder, which the merge writes (ContentMerger compares by equals)
        return mId == that.mId
                && (mAccountName != null ? mAccountName.equals(that.mAccountName) : that.mAccountName == null)
                && (mName != null ? mName.equals(that.mName) : that.mName == null)
                && mMessagesCount == that.mMessagesCount && mUnreadMessagesCount == that.mUnreadMessagesCount
                && mThreadsCount == that.mThreadsCount && mUnreadThreadsCount == that.mUnreadThreadsCount
                && mParentId == that.mParentId && mSubFolder == that.mSubFolder && mAccessType == that.mAccessType;
    }

    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailBoxFolder{id=" + mId + ", account=" + mAccountName + ", name=" + mName
                + ", messages=" + mMessagesCount + ", unread=" + mUnreadMessagesCount + "}";
    }
}
