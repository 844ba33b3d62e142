package ru.pelraro.util.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A push about a new message: who sent it, its subject and snippet, where it lies. Each one shown
 * in the notification bar is kept in the table "notification" until it is read or cleared; the
 * message id and the profile id together are unique, so a repeated push is not stored twice.
 */
@DatabaseTable(tableName = "notification")
public class NewMailPush extends PushMessage implements Parcelable {
    private static final long serialVersionUID = -1760284917361874432L;

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = "message_id", uniqueCombo = true)
    private String mMessageId;

    @DatabaseField(columnName = "folder_id")
    private long mFolderId;

    @DatabaseField(columnName = "sender")
    private String mSender;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "snippet")
    private String mSnippet;

    @DatabaseField(columnName = "time")
    private long mTimestamp;

    @DatabaseField(columnName = "has_attachments")
    private boolean mHasAttachments;

    @DatabaseField(columnName = "thread_id")
    private String mThreadId;

    @DatabaseField(columnName = "thread_has_multiple_messages")
    private boolean mThreadHasMultipleMessages;

    public NewMailPush() {
    }

    protected NewMailPush(Parcel in) {
        setProfileId(in.readString());
        setEventId(in.readInt());
        mId = (Integer) in.readValue(Integer.class.getClassLoader());
        mMessageId = in.readString();
        mFolderId = in.readLong();
        mSender = in.readString();
        mSubject = in.readString();
        mSnippet = in.readString();
        mTimestamp = in.readLong();
        mHasAttachments = in.readByte() == 1;
        mThreadId = in.readString();
        mThreadHasMultipleMessages = in.readByte() == 1;
    }

    public static final Creator<NewMailPush> CREATOR = new Creator<NewMailPush>() {
        @Override
        public NewMailPush createFromParcel(Parcel in) {
            return new NewMailPush(in);
        }

        @Override
        public NewMailPush[] newArray(int size) {
            return new NewMailPush[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getProfileId());
        dest.writeInt(getEventId());
        dest.writeValue(mId);
        dest.writeString(mMessageId);
        dest.writeLong(mFolderId);
        dest.writeString(mSender);
        dest.writeString(mSubject);
        dest.writeString(mSnippet);
        dest.writeLong(mTimestamp);
        dest.writeByte((byte) (mHasAttachments ? 1 : 0));
        dest.writeString(mThreadId);
        dest.writeByte((byte) (mThreadHasMultipleMessages ? 1 : 0));
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    /**
     * @return the time the message came, in milliseconds.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        mHasAttachments = hasAttachments;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public void setThreadId(String threadId) {
        mThreadId = threadId;
    }

    public boolean isThreadHasMultipleMessages() {
        return mThreadHasMultipleMessages;
    }

    public void setThreadHasMultipleMessages(boolean threadHasMultipleMessages) {
        mThreadHasMultipleMessages = threadHasMultipleMessages;
    }
}
