/*
 * Models a cloud-hosted attachment as an ORMLite row in mails_cloud_attachments and as a
 * Parcelable that can carry its parent message. It stores only name, content type, size and a
 * static link path. Full URLs are built on demand by joining that path to either a
 * preference-configured referer host or a dispatcher URL set at runtime. Parceling follows the
 * same pattern as Attach: fields go in a fixed order, and an optional trailing parent then gets
 * this instance added to its cloud attachment list.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import gmail.google.mail.app.R;

import java.io.UnsupportedEncodingException;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.AndroidVersion;

@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud implements Parcelable, BaseColumns, AttachInformation, AttachStatus, RawId<Integer>, Copyable<AttachCloud> {

    private static final long serialVersionUID = 1519536435733540367L;

    public static final String TABLE_NAME = "mails_cloud_attachments";

    public static final String COL_NAME_FILE_NAME = "file_name";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_EXACT_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";

    /**
     * Boxed so an unsaved row can hold null; writeValue and readValue carry that null through
     * parcels.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = COL_NAME_FILE_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;

    /**
     * This boxed Long may be null. getFileSizeInBytes unboxes it and throws NullPointerException
     * in that case, while getSize returns it as is.
     */
    @DatabaseField(columnName = COL_NAME_EXACT_SIZE)
    private Long mSize;

    /**
     * Holds only a path fragment, which getReferer and buildUri both append as already encoded.
     */
    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mStaticPartDownloadLink;

    @DatabaseField(columnName = "times_downloaded")
    private int mTimesDownloaded;

    @DatabaseField(columnName = "times_requested")
    private int mTimesRequested;

    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent mMessageContent;

    /**
     * Controls whether the parent message is parceled after the scalar fields; it is not stored in
     * the database.
     */
    private boolean mParcelParent = true;
    /**
     * Neither stored nor parceled, so it is null after loading or unparceling until
     * setDispatcherUrl runs, and buildUri parses it.
     */
    private transient String mDispatcherUrl;

    public AttachCloud() {
    }

    /**
     * Leaves mId unset; the database assigns it on insert.
     */
    public AttachCloud(String name, String contentType, long size, String staticPartDownloadPartLink, MailMessageContent messageContent) {
        this.mName = name;
        this.mContentType = contentType;
        this.mSize = size;
        this.mStaticPartDownloadLink = staticPartDownloadPartLink;
        this.mMessageContent = messageContent;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o instanceof AttachCloud) {
            AttachCloud that = (AttachCloud) o;
            result = true;
            result = result && (mName != null ? mName.equals(that.mName) : that.mName == null);
            result = result && (mContentType != null ? mContentType.equals(that.mContentType) : that.mContentType == null);
            result = result && (mSize != null ? mSize.equals(that.mSize) : that.mSize == null);
            result = result && (getStaticPartDownloadLink() != null ?
                    getStaticPartDownloadLink().equals(that.getStaticPartDownloadLink()) : that.getStaticPartDownloadLink() == null);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mContentType != null ? mContentType.hashCode() : 0);
        result = 31 * result + (mSize != null ? mSize.hashCode() : 0);
        result = 31 * result + (getStaticPartDownloadLink() != null ? getStaticPartDownloadLink().hashCode() : 0);
        return result;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        this.mMessageContent = messageContent;
    }

    public void setDownloadLink(String downloadLink) {
        mStaticPartDownloadLink = downloadLink;
    }

    public static final Creator<AttachCloud> CREATOR = new Creator<AttachCloud>() {
        @Override
        public AttachCloud createFromParcel(Parcel source) {
            return new AttachCloud(source);
        }

        @Override
        public AttachCloud[] newArray(int size) {
            return new AttachCloud[size];
        }
    };

    public void setDispatcherUrl(String dispatcherUrl) {
        mDispatcherUrl = dispatcherUrl;
    }

    public String getReferer(Context context) {
        // The host comes from the cloud_referer preference, with resource defaults. The static
        // part is appended last, but Uri.Builder keeps path and query apart, so it still lands
        // after public in the path while device_year and connection_class stay in the query.
        Uri.Builder uriBuilder = getHostProvider(context).getUrlBuilder();
        uriBuilder.appendPath("public");
        uriBuilder.appendQueryParameter("device_year", String.valueOf(AndroidVersion.getDeviceYear()));
        // Sends the enum constant name of the current bandwidth quality.
        uriBuilder.appendQueryParameter("connection_class", ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name());
        return uriBuilder.appendEncodedPath(getStaticPartDownloadLink()).toString();
    }

    @NonNull
    private static PreferenceHostProvider getHostProvider(Context context) {
        return new PreferenceHostProvider(context, "cloud_referer", R.string.cloud_referer_default_scheme, R.string.cloud_referer_default_host);
    }

    /**
     * Reads in writeToParcel order and is package-private so CREATOR can call it. When a parent
     * follows, this instance is appended to its cloud attachment list.
     */
    AttachCloud(Parcel source) {
        mId = (Integer) source.readValue(Integer.class.getClassLoader());
        mName = source.readString();
        mContentType = source.readString();
        mSize = (Long) source.readValue(Long.class.getClassLoader());
        mStaticPartDownloadLink = source.readString();
        mParcelParent = source.readByte() != 0x00;
        mTimesDownloaded = source.readInt();
        mTimesRequested = source.readInt();
        if (mParcelParent) {
            mMessageContent = source.readParcelable(MailMessageContent.class.getClassLoader());
            if (mMessageContent != null) {
                mMessageContent.getAttachmentsCloud().add(this);
            }
        }
    }

    public String getMailId() {
        return mMessageContent.getId();
    }

    @Override
    public String getFullName() {
        return mName;
    }

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean hasThumbnail(Context context) {
        // Cloud attachments never report a thumbnail, whatever the context.
        return false;
    }

    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        // Takes scheme, authority and path from the dispatcher URL and drops its query and
        // fragment. It then appends the static part as an encoded path; the builder argument is
        // unused.
        Uri oldUri = Uri.parse(mDispatcherUrl);
        Uri.Builder newBuilder = new Uri.Builder()
                .scheme(oldUri.getScheme())
                .authority(oldUri.getAuthority())
                .path(oldUri.getPath())
                .appendEncodedPath(getStaticPartDownloadLink());
        return newBuilder.build();
    }

    public String getDownloadLink() {
        return mStaticPartDownloadLink;
    }

    public String getStaticPartDownloadLink() {
        return mStaticPartDownloadLink;
    }

    public Long getSize() {
        return mSize;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    @Override
    public AttachCloud copy() {
        AttachCloud attachCopy = new AttachCloud();
        attachCopy.mId = this.mId;
        attachCopy.mName = this.mName;
        attachCopy.mContentType = this.mContentType;
        attachCopy.mSize = this.mSize;
        attachCopy.mStaticPartDownloadLink = this.mStaticPartDownloadLink;
        attachCopy.mTimesDownloaded = this.mTimesDownloaded;
        attachCopy.mTimesRequested = this.mTimesRequested;
        return attachCopy;
    }

    public void setParcelParent(boolean parcelParent) {
        mParcelParent = parcelParent;
    }

    public boolean isParcelParent() {
        return mParcelParent;
    }

    @Override
    public int getTimesRequested() {
        return mTimesRequested;
    }

    @Override
    public void incrementRequested() {
        ++mTimesRequested;
    }

    @Override
    public String getIdColumn() {
        // Here the generated key column is _id, unlike in Attach.
        return "_id";
    }

    @Override
    public int getTimesDownloaded() {
        return mTimesDownloaded;
    }

    @Override
    public void incrementDownloaded() {
        ++mTimesDownloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(mName);
        dest.writeString(mContentType);
        dest.writeValue(mSize);
        dest.writeString(mStaticPartDownloadLink);
        dest.writeByte((byte) (mParcelParent ? 1 : 0));
        dest.writeInt(mTimesDownloaded);
        dest.writeInt(mTimesRequested);
        // Handles the parent as Attach does: the parent is notified first, then written, even when
        // null, so the reader stays aligned.
        if (mParcelParent) {
            if (mMessageContent != null) {
                mMessageContent.setSkipAttachParcel(this);
            }
            dest.writeParcelable(mMessageContent, 0);
        }
    }

    public MailMessageContent getMessageContent() {
        return mMessageContent;
    }
}
