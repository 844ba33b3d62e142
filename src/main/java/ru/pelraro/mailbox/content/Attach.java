/*
 * Models one mail attachment in three roles: an ORMLite row in mails_attachments, a Parcelable
 * that can carry its parent message, and an AttachInformation that yields download and thumbnail
 * URLs. The part id, account and parent message together form the unique key, while the integer id
 * column is a separate generated row key. Parceling writes fields in a fixed order that the
 * private Parcel constructor reads back in the same order. The parent message may follow last, and
 * on reading this instance is appended to that message's attach list. The download and request
 * counters only change the field and do not write the row themselves.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import gmail.google.mail.app.R;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.AndroidVersion;
import ru.pelraro.util.FileSizeFormatter;

@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements Parcelable, BaseColumns, AttachInformation, AttachStatus, Identifier<String>, RawId<Integer>, Copyable<Attach> {
    private static final long serialVersionUID = -8257340104825525754L;

    public static final String TABLE_NAME = "mails_attachments";
    /**
     * Generated integer row key stored in column id. getIdColumn names this column, and RawId
     * reads and writes it through getGeneratedId and setGeneratedId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int _id;
    /**
     * The part id lives in the column named _id, not in the generated key. Together with account
     * and the parent message it forms the uniqueCombo, so the same part id may recur across
     * accounts or messages.
     */
    @DatabaseField(dataType = DataType.STRING, columnName = "_id", uniqueCombo = true)
    private String mPartId;
    /**
     * Has no DatabaseField annotation, so it is never stored in the table. It survives only
     * through parceling and copy().
     */
    private String mFileId;
    @DatabaseField(columnName = "account", uniqueCombo = true)
    private String accountName;
    @DatabaseField(columnName = COL_NAME_ATTACH_NAME)
    private String mAttachName;
    @DatabaseField(columnName = COL_NAME_ATTACH_CONTENT_TYPE)
    private String mAttachContentType;
    @DatabaseField(columnName = COL_DOWNLOAD_LINK)
    private String mDownloadLink;
    @DatabaseField(columnName = COL_NAME_SHOW_THUMBNAIL)
    private boolean mShowThumbnails;
    @DatabaseField(columnName = COL_NAME_ORIGINAL_BODY_LEN)
    private long mAttachBodyLength;
    /**
     * Stored by enum name in the database but parceled by ordinal. Renaming a constant breaks
     * stored rows, and reordering the constants breaks parcels.
     */
    @DatabaseField(columnName = COL_NAME_DISPOSITION, dataType = DataType.ENUM_STRING)
    private Disposition mDisposition;
    @DatabaseField(columnName = COL_NAME_CID)
    private String mCid;
    @DatabaseField(columnName = "times_downloaded")
    private int mTimesDownloaded;
    @DatabaseField(columnName = "times_requested")
    private int mTimesRequested;
    /**
     * Decides whether writeToParcel also writes the parent message. The flag is itself parceled so
     * the reader knows whether a parent follows. It is not a database column.
     */
    private boolean mParcelParent = true;

    public enum Disposition {
        ATTACHMENT,
        INLINE
    }

    /**
     * Foreign reference to the owning message; ORMLite keeps its id in the column named by
     * COL_NAME_MESSAGE_ID.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_ID, foreign = true, uniqueCombo = true)
    private MailMessageContent mMessageContent;

    public static final String COL_NAME_MESSAGE_ID = "mMessageContent_id";
    public static final String COL_NAME_ATTACH_NAME = "name";
    public static final String COL_NAME_ATTACH_CONTENT_TYPE = "content_type";
    public static final String COL_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_SHOW_THUMBNAIL = "show_thumbnail";
    public static final String COL_NAME_ORIGINAL_BODY_LEN = "original_body_len";
    public static final String COL_NAME_DISPOSITION = "disposition";
    public static final String COL_NAME_CID = "cid";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String PREF_ATTACH_PREVIEW = "attach_preview";

    /**
     * ORMLite needs this no-arg constructor. It defaults to a non-inline attachment with an empty
     * cid, so mDisposition is non-null when the object is parceled.
     */
    public Attach() {
        this.mCid = "";
        this.mDisposition = Disposition.ATTACHMENT;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so an added field must go at
     * the same position in both. When a parent is present it is read last, and this instance is
     * appended to its attach list so the rebuilt message points back to it.
     */
    private Attach(Parcel in) {
        _id = in.readInt();
        mPartId = in.readString();
        mFileId = in.readString();
        accountName = in.readString();
        mAttachName = in.readString();
        mAttachContentType = in.readString();
        mDownloadLink = in.readString();
        mShowThumbnails = in.readByte() != 0x00;
        mAttachBodyLength = in.readLong();
        // The index must match the ordinal that was written; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        mDisposition = Disposition.values()[in.readInt()];
        mCid = in.readString();
        mParcelParent = in.readByte() != 0x00;
        mTimesDownloaded = in.readInt();
        mTimesRequested = in.readInt();
        if (mParcelParent) {
            mMessageContent = in.readParcelable(MailMessageContent.class.getClassLoader());
            if (mMessageContent != null) {
                mMessageContent.getAttachList().add(this);
            }
        }
    }

    /**
     * Builds an inline part referenced by content id. Account, name, size and link stay unset
     * until their setters run.
     */
    public Attach(String partId, @NonNull String cid) {
        mCid = cid;
        mDisposition = Disposition.INLINE;
        mPartId = partId;
    }

    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Integer id) {
        // Delegates so both entry points write the same field; a null id throws when it is
        // unboxed.
        setRowId(id);
    }

    public void setRowId(int _id) {
        this._id = _id;
    }

    /**
     * Needs a parent from setMessageContent or from a parcel first; with no parent this throws
     * NullPointerException.
     */
    public String getMailId() {
        return mMessageContent.getId();
    }

    public String getPartId() {
        return mPartId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String getFullName() {
        return mAttachName;
    }

    public void setAttachName(String attachName) {
        mAttachName = attachName;
    }

    public void setAttachBodyLength(long attachBodyLength) {
        mAttachBodyLength = attachBodyLength;
    }

    public void setPartId(String partId) {
        mPartId = partId;
    }

    String getAttachName() {
        return mAttachName;
    }

    String getAttachContentType() {
        return mAttachContentType;
    }

    public void setAttachContentType(String attachContentType) {
        mAttachContentType = attachContentType;
    }

    boolean isShowThumbnails() {
        return mShowThumbnails;
    }

    public void setShowThumbnails(boolean showThumbnails) {
        mShowThumbnails = showThumbnails;
    }

    long getAttachBodyLength() {
        return mAttachBodyLength;
    }

    @Override
    public Uri buildUri(final Uri.Builder builder) throws UnsupportedEncodingException {
        Uri oldUri = Uri.parse(mDownloadLink);
        Uri.Builder newBuilder = new Uri.Builder()
                .scheme(oldUri.getScheme())
                .encodedAuthority(oldUri.getEncodedAuthority());
        for (String segment : oldUri.getPathSegments()) {
            newBuilder.appendPath(segment);
        }
        // A link with no query gives a null here, and the result then carries only notype=1.
        newBuilder.encodedQuery(oldUri.getEncodedQuery());
        newBuilder.appendQueryParameter("notype", "1");
        return newBuilder.build();
    }

    @Override
    public String getContentType() {
        return mAttachContentType;
    }

    @Override
    public boolean hasThumbnail(Context context) {
        // Ignores the context and returns only the stored show-thumbnail flag.
        return needShowThumbnail();
    }

    public String getFormattedSize(Context context) {
        // Passes the stored body length through an int cast into the static overload, which hands
        // it to FileSizeFormatter.
        return getFormattedSize((int) getFileSizeInBytes(), context);
    }

    public static String getFormattedSize(long size, Context context) {
        return FileSizeFormatter.formatSize(context, size);
    }

    @Override
    public long getFileSizeInBytes() {
        return mAttachBodyLength;
    }

    @Override
    public String getId() {
        // The part id doubles as the Identifier key, so setId and setPartId write the same field.
        return this.mPartId;
    }

    @Override
    public void setId(String id) {
        mPartId = id;
    }

    public boolean needShowThumbnail() {
        return mShowThumbnails;
    }

    public String getThumbnailUrl(Context context, int width, int height) {
        return getThumbnailUrl(context, mPartId, width, height);
    }

    @Override
    public int getTimesRequested() {
        return mTimesRequested;
    }

    @Override
    public void incrementRequested() {
        ++mTimesRequested;
    }

    /**
     * Names the generated row column, not the _id column that holds the part id.
     */
    @Override
    public String getIdColumn() {
        return "id";
    }

    @Override
    public int getTimesDownloaded() {
        return mTimesDownloaded;
    }

    @Override
    public void incrementDownloaded() {
        ++mTimesDownloaded;
    }

    MailMessageContent getMessageContent() {
        return mMessageContent;
    }

    /**
     * Scheme and host come from a PreferenceHostProvider keyed by PREF_ATTACH_PREVIEW, with
     * string-resource defaults; the fixed path and query follow. ps takes the larger of the two
     * dimensions, so 200 by 120 gives ps=200. The channel parameter is sent empty, and each call
     * creates a new provider.
     */
    public static String getThumbnailUrl(Context context, String partId, int width, int height) {
        PreferenceHostProvider provider = new PreferenceHostProvider(context, PREF_ATTACH_PREVIEW, R.string.attach_preview_default_scheme, R.string.attach_preview_default_host);
        Uri.Builder uriBuilder = provider.getUrlBuilder();
        Uri.Builder builder = uriBuilder.appendPath("cgi-bin").appendPath("readmsg")
                .appendEncodedPath("thumbnail.jpg")
                .appendQueryParameter("id", partId)
                .appendQueryParameter("mode", "attachment")
                .appendQueryParameter("channel", "")
                .appendQueryParameter("preview", String.valueOf(1))
                .appendQueryParameter("full", String.valueOf(1))
                .appendQueryParameter("ps", String.valueOf(Math.max(width, height)))
                .appendQueryParameter("exif", String.valueOf(1))
                .appendQueryParameter("device_year", String.valueOf(AndroidVersion.getDeviceYear()));
        return builder.build().toString();
    }

    public void setMessageContent(MailMessageContent messageContent) {
        this.mMessageContent = messageContent;
    }

    /**
     * Parcelable factory that routes to the private Parcel constructor.
     */
    public static final Creator<Attach> CREATOR = new Creator<Attach>() {
        @Override
        public Attach createFromParcel(Parcel in) {
            return new Attach(in);
        }

        @Override
        public Attach[] newArray(int size) {
            return new Attach[size];
        }
    };

    public Disposition getDisposition() {
        return mDisposition;
    }

    public void setDisposition(Disposition disposition) {
        mDisposition = disposition;
    }

    public void setDownloadLink(String downloadLink) {
        mDownloadLink = downloadLink;
    }

    public String getDownloadLink() {
        return mDownloadLink;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attach attach = (Attach) o;

        if (accountName != null ? !accountName.equals(attach.accountName) : attach.accountName != null) return false;
        if (mAttachContentType != null ? !mAttachContentType.equals(attach.mAttachContentType) : attach.mAttachContentType != null) return false;
        if (mAttachName != null ? !mAttachName.equals(attach.mAttachName) : attach.mAttachName != null) return false;
        if (mPartId != null ? !mPartId.equals(attach.mPartId) : attach.mPartId != null) return false;
        if (mDownloadLink != null ? !mDownloadLink.equals(attach.mDownloadLink) : attach.mDownloadLink != null) return false;
        return mAttachBodyLength == attach.mAttachBodyLength;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps the two consistent. The long
        // length is folded into an int by XOR of its high and low halves.
        int result = mPartId != null ? mPartId.hashCode() : 0;
        result = 31 * result + (accountName != null ? accountName.hashCode() : 0);
        result = 31 * result + (mAttachName != null ? mAttachName.hashCode() : 0);
        result = 31 * result + (mAttachContentType != null ? mAttachContentType.hashCode() : 0);
        result = 31 * result + (int) (mAttachBodyLength ^ (mAttachBodyLength >>> 32));
        result = 31 * result + (mDownloadLink != null ? mDownloadLink.hashCode() : 0);
        return result;
    }

    @Override
    public Attach copy() {
        Attach copy = new Attach();
        copy._id = this._id;
        copy.mAttachName = this.mAttachName;
        copy.mAttachBodyLength = this.mAttachBodyLength;
        copy.mAttachContentType = this.mAttachContentType;
        copy.mShowThumbnails = this.mShowThumbnails;
        copy.mPartId = this.mPartId;
        copy.accountName = this.accountName;
        copy.mFileId = this.mFileId;
        copy.mTimesDownloaded = this.mTimesDownloaded;
        copy.mTimesRequested = this.mTimesRequested;
        copy.mDownloadLink = this.mDownloadLink;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(mPartId);
        dest.writeString(mFileId);
        dest.writeString(accountName);
        dest.writeString(mAttachName);
        dest.writeString(mAttachContentType);
        dest.writeString(mDownloadLink);
        dest.writeByte((byte) (mShowThumbnails ? 1 : 0));
        dest.writeLong(mAttachBodyLength);
        dest.writeInt(mDisposition.ordinal());
        dest.writeString(mCid);
        dest.writeByte((byte) (mParcelParent ? 1 : 0));
        dest.writeInt(mTimesDownloaded);
        dest.writeInt(mTimesRequested);
        // Before writing the parent, this attachment is passed to the parent's
        // setSkipAttachParcel. The parent is written after every scalar field, and a null parent
        // is still written so the reader's readParcelable stays aligned.
        if (mParcelParent) {
            if (mMessageContent != null) {
                mMessageContent.setSkipAttachParcel(this);
            }
            dest.writeParcelable(mMessageContent, 0);
        }
    }

    public void setParcelParent(boolean parcelParent) {
        mParcelParent = parcelParent;
    }

    public boolean isParcelParent() {
        return mParcelParent;
    }

    /**
     * Sums getFileSizeInBytes over any mix of attachment types; an empty collection gives 0.
     */
    public static long calcTotalAttachesSize(Collection<AttachInformation> attach) {
        long mAttachesFullSize = 0;
        for (AttachInformation attachment : attach) {
            mAttachesFullSize += attachment.getFileSizeInBytes();
        }
        return mAttachesFullSize;
    }
}
