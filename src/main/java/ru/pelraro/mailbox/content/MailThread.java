package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A conversation of one account, known by the server's thread id. It appears in every folder that
 * holds one of its messages, through one {@link MailThreadRepresentation} per folder.
 */
@DatabaseTable(tableName = "mail_thread")
public class MailThread implements Parcelable, Serializable, Comparable<MailThread>, Identifier<String>, RawId<Integer> {

    private static final long serialVersionUID = -1637406151235470338L;

    public static final String TABLE_NAME = "mail_thread";
    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer mGeneratedId;
    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private String mId;
    @DatabaseField(columnName = "account", uniqueCombo = true)
    private String mAccountName;
    @DatabaseField(columnName = "mail_thread_last_modified")
    private long mLastModified;
    /**
     * The number of messages the server counts in the thread; -1 when it did not say.
     */
    @DatabaseField(columnName = "length")
    private int mMessagesCount;
    @DatabaseField(columnName = "priority", dataType = DataType.ENUM_STRING)
    private MailPriority mPriority;
    @ForeignCollectionField(eager = false)
    private Collection<MailThreadRepresentation> mMailThreadRepresentations;

    public MailThread() {
    }

    protected MailThread(Parcel in) {
        mGeneratedId = (Integer) in.readValue(Integer.class.getClassLoader());
        mId = in.readString();
        mAccountName = in.readString();
        mLastModified = in.readLong();
        mMessagesCount = in.readInt();
        String priority = in.readString();
        mPriority = priority != null ? MailPriority.valueOf(priority) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mGeneratedId);
        dest.writeString(mId);
        dest.writeString(mAccountName);
        dest.writeLong(mLastModified);
        dest.writeInt(mMessagesCount);
        dest.writeString(mPriority != null ? mPriority.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MailThread> CREATOR = new Creator<MailThread>() {
        @Override
        public MailThread createFromParcel(Parcel in) {
            return new MailThread(in);
        }

        @Override
        public MailThread[] newArray(int size) {
            return new MailThread[size];
        }
    };

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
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

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    /**
     * Marks the thread as changed here, so that the next check asks the server for its messages.
     */
    public void resetLastModified() {
        mLastModified = 0L;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    /**
     * The number of messages to expect in the thread view; 0 when the server gave none.
     */
    public int getActualMessagesCount() {
        return Math.max(mMessagesCount, 0);
    }

    public MailPriority getPriority() {
        return mPriority != null ? mPriority : MailPriority.NORMAL;
    }

    public void setPriority(MailPriority priority) {
        mPriority = priority;
    }

    public Collection<MailThreadRepresentation> getMailThreadRepresentations() {
        if (mMailThreadRepresentations == null) {
            mMailThreadRepresentations = new ArrayList<MailThreadRepresentation>();
        }
        return mMailThreadRepresentations;
    }

    /**
     * Also points each representation at this thread.
     */
    public void setMailThreadRepresentations(Collection<MailThreadRepresentation> representations) {
        mMailThreadRepresentations = representations;
        if (representations != null) {
            for (MailThreadRepresentation representation : representations) {
                representation.setMailThread(this);
            }
        }
    }

    /**
     * The id of the newest message of the thread in the folder, or null when the thread has no
     * representation there.
     */
    public String getLastMessageId(long folderId) {
        for (MailThreadRepresentation representation : getMailThreadRepresentations()) {
            if (representation.getFolderId() == folderId) {
                return representation.getLastMessageId();
            }
        }
        return null;
    }

    /**
     * Newest first, by server id, as the lists show threads.
     */
    @Override
    public int compareTo(MailThread another) {
        String other = another.mId != null ? another.mId : "";
        return other.compareTo(mId != null ? mId : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailThread that = (MailThread) o;
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccountName != null ? mAccountName.equals(that.mAccountName) : that.mAccountName == null);
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        return 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MailThread{id=" + mId + ", account=" + mAccountName + ", length=" + mMessagesCount + "}";
    }
}
