package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A thread as one folder shows it: the counters of its messages in that folder and the header of
 * the newest of them (sender, subject, snippet, date). Its id is the row id, so a thread has one
 * representation per folder.
 */
@DatabaseTable(tableName = "mail_thread_representation")
public class MailThreadRepresentation implements Parcelable, Comparable<MailThreadRepresentation>, MailItem<Integer> {

    private static final long serialVersionUID = 8143651098724655431L;

    public static final String TABLE_NAME = "mail_thread_representation";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_MAIL_THREAD = "mail_thread";
    public static final String COL_NAME_LAST = "last";
    public static final String COL_NAME_CHANGES = "changes";
    public static final String COL_NAME_UNREAD_COUNT = "length_unread";
    public static final String COL_NAME_FLAGGED_COUNT = "length_flagged";

    private static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content/account");

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mId;
    @DatabaseField(columnName = "mail_thread", foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private MailThread mMailThread;
    @DatabaseField(columnName = "folder_id", uniqueCombo = true)
    private long mFolderId;
    @DatabaseField(columnName = "messages_count")
    private int mMessagesCount;
    @DatabaseField(columnName = "length_unread")
    private int mUnreadCount;
    @DatabaseField(columnName = "length_flagged")
    private int mFlaggedCount;
    /**
     * The server id of the newest message of the thread in this folder.
     */
    @DatabaseField(columnName = "last")
    private String mLastMessageId;
    @DatabaseField(columnName = "from")
    private String mFrom;
    @DatabaseField(columnName = "to")
    private String mTo;
    @DatabaseField(columnName = "copy")
    private String mCopy;
    @DatabaseField(columnName = "blind_copy")
    private String mBlindCopy;
    @DatabaseField(columnName = "subject")
    private String mSubject;
    @DatabaseField(columnName = "snippet")
    private String mSnippet;
    @DatabaseField(columnName = "date")
    private Date mDate;
    @DatabaseField(columnName = "has_attach")
    private boolean mHasAttach;
    @DatabaseField(columnName = "is_forward")
    private boolean mForwarded;
    @DatabaseField(columnName = "is_reply")
    private boolean mReplied;
    /**
     * Local changes not yet sent to the server, as a {@link ChangesBitmask} value.
     */
    @DatabaseField(columnName = "changes")
    private int mLocalChangesBitmask;
    /**
     * The folders a local move took the thread through, for the server sync of the move.
     */
    @DatabaseField(columnName = "changes_payload", dataType = DataType.BYTE_ARRAY)
    private byte[] mChangesPayload;

    private transient ParsedAddress mParsedFrom;
    private transient ParsedAddress mParsedTo;

    public MailThreadRepresentation() {
    }

    protected MailThreadRepresentation(Parcel in) {
        mId = (Integer) in.readValue(Integer.class.getClassLoader());
        mMailThread = in.readParcelable(MailThread.class.getClassLoader());
        mFolderId = in.readLong();
        mMessagesCount = in.readInt();
        mUnreadCount = in.readInt();
        mFlaggedCount = in.readInt();
        mLastMessageId = in.readString();
        mFrom = in.readString();
        mTo = in.readString();
        mCopy = in.readString();
        mBlindCopy = in.readString();
        mSubject = in.readString();
        mSnippet = in.readString();
        long date = in.readLong();
        mDate = date != -1L ? new Date(date) : null;
        mHasAttach = in.readInt() != 0;
        mForwarded = in.readInt() != 0;
        mReplied = in.readInt() != 0;
        mLocalChangesBitmask = in.readInt();
        mChangesPayload = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeParcelable(mMailThread, flags);
        dest.writeLong(mFolderId);
        dest.writeInt(mMessagesCount);
        dest.writeInt(mUnreadCount);
        dest.writeInt(mFlaggedCount);
        dest.writeString(mLastMessageId);
        dest.writeString(mFrom);
        dest.writeString(mTo);
        dest.writeString(mCopy);
        dest.writeString(mBlindCopy);
        dest.writeString(mSubject);
        dest.writeString(mSnippet);
        dest.writeLong(mDate != null ? mDate.getTime() : -1L);
        dest.writeInt(mHasAttach ? 1 : 0);
        dest.writeInt(mForwarded ? 1 : 0);
        dest.writeInt(mReplied ? 1 : 0);
        dest.writeInt(mLocalChangesBitmask);
        dest.writeByteArray(mChangesPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MailThreadRepresentation> CREATOR = new Creator<MailThreadRepresentation>() {
        @Override
        public MailThreadRepresentation createFromParcel(Parcel in) {
            return new MailThreadRepresentation(in);
        }

        @Override
        public MailThreadRepresentation[] newArray(int size) {
            return new MailThreadRepresentation[size];
        }
    };

    /**
     * content://.../account/{account}/thread_representation
     */
    public static Uri getContentUri(String accountName) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/thread_representation");
    }

    @Override
    public Integer getId() {
        return mId;
    }

    @Override
    public void setId(Integer id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    public MailThread getMailThread() {
        return mMailThread;
    }

    public void setMailThread(MailThread mailThread) {
        mMailThread = mailThread;
    }

    /**
     * The account of the thread, or null while no thread is set.
     */
    public String getAccountName() {
        return mMailThread != null ? mMailThread.getAccountName() : null;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getFlaggedCount() {
        return mFlaggedCount;
    }

    public void setFlaggedCount(int flaggedCount) {
        mFlaggedCount = flaggedCount;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    /**
     * The thread shows the header of its newest message in the folder.
     */
    public void setLastMessage(MailMessage message) {
        mLastMessageId = message.getId();
        setFrom(message.getFrom());
        setTo(message.getTo());
        mSubject = message.getSubject();
        mSnippet = message.getSnippet();
        mDate = message.getDate();
        mHasAttach = message.hasAttach();
        mForwarded = message.isForwarded();
        mReplied = message.isReplied();
    }

    @Override
    public String getMailMessageId() {
        return mLastMessageId;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
        mParsedFrom = null;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
        mParsedTo = null;
    }

    public String getCC() {
        return mCopy;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        if (mParsedFrom == null && mFrom != null) {
            mParsedFrom = new ParsedAddress(mFrom);
        }
        return mParsedFrom;
    }

    @Override
    public ParsedAddress getParsedTo() {
        if (mParsedTo == null && mTo != null) {
            mParsedTo = new ParsedAddress(mTo);
        }
        return mParsedTo;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    @Override
    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    @Override
    public boolean hasAttach() {
        return mHasAttach;
    }

    @Override
    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    @Override
    public boolean isReplied() {
        return mReplied;
    }

    public void setReplied(boolean replied) {
        mReplied = replied;
    }

    @Override
    public MailPriority getPriority() {
        return mMailThread != null ? mMailThread.getPriority() : MailPriority.NORMAL;
    }

    /**
     * A thread is unread while one of its messages in the folder is.
     */
    @Override
    public boolean isUnread() {
        return mUnreadCount > 0;
    }

    /**
     * Marking the whole thread sets the counter to all of its messages, or to none.
     */
    @Override
    public void setUnread(boolean unread) {
        mUnreadCount = unread ? Math.max(mMessagesCount, 1) : 0;
    }

    @Override
    public String getReadMarkableFieldName() {
        return COL_NAME_UNREAD_COUNT;
    }

    public boolean isFlagged() {
        return mFlaggedCount > 0;
    }

    public void setFlagged(boolean flagged) {
        mFlaggedCount = flagged ? Math.max(mFlaggedCount, 1) : 0;
    }

    public String getFlagMarkableFieldName() {
        return COL_NAME_FLAGGED_COUNT;
    }

    public int getLocalChangesBitmask() {
        return mLocalChangesBitmask;
    }

    public void setLocalChangesBitmask(int localChangesBitmask) {
        mLocalChangesBitmask = localChangesBitmask;
    }

    /**
     * The folders of the local moves not yet sent, in the order the thread went through them.
     */
    public List<Long> getPayloadAsFoldersList() {
        List<Long> folders = new ArrayList<Long>();
        if (mChangesPayload != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(mChangesPayload));
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    folders.add(in.readLong());
                }
            } catch (IOException e) {
                folders.clear();
            }
        }
        return folders;
    }

    public void setPayloadAsFoldersList(List<Long> folders) {
        if (folders == null || folders.isEmpty()) {
            mChangesPayload = null;
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(folders.size());
            for (Long folder : folders) {
                out.writeLong(folder);
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mChangesPayload = bytes.toByteArray();
    }

    /**
     * Newest first: by the server id of the last message, which grows with time.
     */
    @Override
    public int compareTo(MailThreadRepresentation another) {
        String other = another.mLastMessageId != null ? another.mLastMessageId : "";
        return other.compareTo(mLastMessageId != null ? mLastMessageId : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailThreadRepresentation that = (MailThreadRepresentation) o;
        return mFolderId == that.mFolderId
                && (mMailThread != null ? mMailThread.equals(that.mMailThread) : that.mMailThread == null);
    }

    @Override
    public int hashCode() {
        int result = (int) (mFolderId ^ (mFolderId >>> 32));
        return 31 * result + (mMailThread != null ? mMailThread.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MailThreadRepresentation{id=" + mId + ", thread=" + mMailThread + ", folder=" + mFolderId
                + ", messages=" + mMessagesCount + ", unread=" + mUnreadCount + ", last=" + mLastMessageId + "}";
    }
}
