/*
 * Represents an attachment that is served by link. It is stored as a row of an ORMLite table,
 * passed between Android components as a Parcelable, and duplicated for a cache through copy.
 * ORMLite fills the fields through the no-argument constructor. The Parcel constructor reads the
 * same fields in exactly the order writeToParcel writes them. When mParcelParent is set, the
 * owning MailMessageContent travels in the same parcel, and on reading the link adds itself back
 * to that content's list of attach links. Equality and hashing rest on name, content type, size
 * and download link, not on the database ids.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;

import ru.pelraro.mailbox.content.cache.Copyable;

@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink implements Parcelable, BaseColumns, AttachInformation, AttachStatus, RawId<Integer>, Copyable<AttachLink> {

	private static final long serialVersionUID = 5546992866852360768L;

	public static final String TABLE_NAME = "mais_attachlinks";

	/**
	 * Column names for queries. Each must stay equal to the columnName literal on the matching
	 * field below, because the annotations repeat the strings instead of using these constants.
	 */
	public static final String COL_FILE_ID = "file_id";
	public static final String COL_NAME = "name";
	public static final String COL_CONTENT_TYPE = "content_type";
	public static final String COL_STATIC_FILE = "static_file";
	public static final String COL_SIZE = "size";
	public static final String COL_DUEDATE = "duedate";
	public static final String COL_DOWNLOAD_LINK = "download_link";
	public static final String COL_NAME_MESSAGE_ID = "messageContent_id";

	/**
	 * ORMLite fills this on insert. The _id column matches BaseColumns._ID, which getIdColumn
	 * returns.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "file_id")
	private Long mFileId;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "content_type")
	private String mContentType;

	@DatabaseField(columnName = "static_file")
	private String mStaticFile;

	@DatabaseField(columnName = "size")
	private Long mSize;

	@DatabaseField(columnName = "duedate")
	private String mDueDate;

	@DatabaseField(columnName = "download_link")
	private String mDownloadLink;

	/**
	 * These counters change only through incrementRequested and incrementDownloaded. They are
	 * parceled and copied, but equals, hashCode and toString leave them out.
	 */
	@DatabaseField(columnName = "times_requested")
	private int mTimesRequested;

	@DatabaseField(columnName = "times_downloaded")
	private int mTimesDownloaded;

	/**
	 * As a foreign field, ORMLite stores only the id of the MailMessageContent in the
	 * messageContent_id column.
	 */
	@DatabaseField(columnName = "messageContent_id", foreign = true)
	private MailMessageContent mMessageContent;

	public AttachLink() {}

	/**
	 * Content type, due date and message content stay null until their setters are called.
	 */
	public AttachLink(Long fileId, String name, Long size, String staticFile, String downloadLink) {
		mFileId = fileId;
		mName = name;
		mSize = size;
		mStaticFile = staticFile;
		mDownloadLink = downloadLink;
	}

	@Override
	public Integer getGeneratedId() {
		return mId;
	}

	@Override
	public void setGeneratedId(Integer id) {
		this.mId = id;
	}

	public void setContentType(String contentType) {
		this.mContentType = contentType;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setSize(Long size) {
		this.mSize = size;
	}

	public String getThumbnailUrl() {
		return mStaticFile;
	}

	public boolean needShowThumbnail() {
		return mStaticFile != null;
	}

	/**
	 * Takes file id, size, thumbnail and download link from another link and keeps this link's id,
	 * name, content type and counters. The source must have a non-null file id and size, because
	 * setPreview takes primitive longs and unboxing null throws NullPointerException.
	 */
	public void updateAttachLink(AttachLink attachLink) {
		setPreview(attachLink.getFileId(), attachLink.getSize(), attachLink.getStaticFile(), attachLink.getDownloadLink());
	}

	private void setPreview(long fileId, long size, String staticFile, String downloadLink) {
		mFileId = fileId;
		mSize = size;
		mStaticFile = staticFile;
		mDownloadLink = downloadLink;
	}

	/**
	 * Compares the four fields null-safely, so links with the same name, content type, size and
	 * download link are equal even when their _id or file id differ. The last clause is the same
	 * null-safe test written with a double negation.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof AttachLink) {
			AttachLink that = (AttachLink) object;
			return (mName != null ? mName.equals(that.mName) : that.mName == null)
					&& (mContentType != null ? mContentType.equals(that.mContentType) : that.mContentType == null)
					&& (mSize != null ? mSize.equals(that.mSize) : that.mSize == null)
					&& !(mDownloadLink != null ? !mDownloadLink.equals(that.mDownloadLink) : that.mDownloadLink != null);
		}
		return false;
	}

	/**
	 * Mixes the same four fields as equals with the usual multiplier of 31, so equal links hash
	 * alike. AttachmentHelper names prefetched files from this value, so changing any of these
	 * fields moves the file name.
	 */
	@Override
	public int hashCode() {
		int result = mName != null ? mName.hashCode() : 0;
		result = 31 * result + (mContentType != null ? mContentType.hashCode() : 0);
		result = 31 * result + (mSize != null ? mSize.hashCode() : 0);
		result = 31 * result + (mDownloadLink != null ? mDownloadLink.hashCode() : 0);
		return result;
	}

	public void setMessageContent(MailMessageContent messageContent) {
		mMessageContent = messageContent;
	}

	/**
	 * Counters and message content are left out, so printing never walks into the parent content.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AttachLink{");
		sb.append("mFileId=").append(mFileId);
		sb.append(", mName='").append(mName).append('\'');
		sb.append(", mContentType='").append(mContentType).append('\'');
		sb.append(", mStaticFile='").append(mStaticFile).append('\'');
		sb.append(", mSize=").append(mSize);
		sb.append(", mDueDate='").append(mDueDate).append('\'');
		sb.append(", mDownloadLink='").append(mDownloadLink).append('\'');
		sb.append(", mId=").append(mId);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is a contract with the Parcel constructor, and a write added or moved
	 * without the matching read shifts every later value. Boxed fields go through writeValue so
	 * that null survives. The flag byte comes before the counters so the reader knows whether a
	 * parent parcelable follows them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(mId);
		dest.writeValue(mFileId);
		dest.writeString(mName);
		dest.writeString(mContentType);
		dest.writeString(mStaticFile);
		dest.writeValue(mSize);
		dest.writeString(mDueDate);
		dest.writeString(mDownloadLink);
		dest.writeByte((byte) (mParcelParent ? 1 : 0));
		dest.writeInt(mTimesRequested);
		dest.writeInt(mTimesDownloaded);

		// The owning content follows the counters only when the flag is set. It is passed this
		// link through setSkipAttachParcel before writeParcelable, so that mark is already in
		// place while the content is written.
		if (mParcelParent) {
			if (mMessageContent != null) {
				mMessageContent.setSkipAttachParcel(this);
			}
			dest.writeParcelable(mMessageContent, 0);
		}
	}

	public static final Parcelable.Creator<AttachLink> CREATOR = new Parcelable.Creator<AttachLink>() {
		@Override
		public AttachLink createFromParcel(Parcel source) {
			return new AttachLink(source);
		}

		@Override
		public AttachLink[] newArray(int size) {
			return new AttachLink[size];
		}
	};

	/**
	 * Reads in writeToParcel's order. The byte read here replaces the default value true of
	 * mParcelParent.
	 */
	AttachLink(Parcel in) {
		mId = (Integer) in.readValue(Integer.class.getClassLoader());
		mFileId = (Long) in.readValue(Long.class.getClassLoader());
		mName = in.readString();
		mContentType = in.readString();
		mStaticFile = in.readString();
		mSize = (Long) in.readValue(Long.class.getClassLoader());
		mDueDate = in.readString();
		mDownloadLink = in.readString();
		mParcelParent = in.readByte() != 0;
		mTimesRequested = in.readInt();
		mTimesDownloaded = in.readInt();
		// The rebuilt content gets this link appended to getAttachLinksList, which joins both
		// sides of the relation again after unparceling.
		if (mParcelParent) {
			mMessageContent = in.readParcelable(MailMessageContent.class.getClassLoader());
			if (mMessageContent != null) {
				mMessageContent.getAttachLinksList().add(this);
			}
		}
	}

	/**
	 * Needs the message content to be set, otherwise this throws NullPointerException.
	 */
	public String getMailId() {
		return mMessageContent.getId();
	}

	@Override
	public String getFullName() {
		return mName;
	}

	/**
	 * Unboxes mSize, so a link whose size was never set, for example one made by the no-argument
	 * constructor, throws NullPointerException here.
	 */
	@Override
	public long getFileSizeInBytes() {
		return mSize;
	}

	public String getDueDate() {
		return mDueDate;
	}

	@Override
	public String getContentType() {
		return mContentType;
	}

	/**
	 * The context is unused. The answer is only whether a static file URL is present.
	 */
	@Override
	public boolean hasThumbnail(Context context) {
		return needShowThumbnail();
	}

	/**
	 * The builder is ignored, and the stored download link is parsed as it is.
	 */
	@Override
	public Uri buildUri(Uri.Builder uriBuilder) throws UnsupportedEncodingException {
		return Uri.parse(mDownloadLink);
	}

	public Long getFileId() {
		return mFileId;
	}

	public Long getSize() {
		return mSize;
	}

	public String getStaticFile() {
		return mStaticFile;
	}

	public void setDownloadLink(String downloadLink) {
		this.mDownloadLink = downloadLink;
	}


	public String getDownloadLink() {
		return mDownloadLink;
	}

	public void setFileId(Long fileId) {
		this.mFileId = fileId;
	}

	public void setStaticFile(String staticFile) {
		this.mStaticFile = staticFile;
	}

	public void setDueDate(String dueDate) {
		this.mDueDate = dueDate;
	}

	@Override
	public int getTimesRequested() {
		return mTimesRequested;
	}

	@Override
	public void incrementRequested() {
		mTimesRequested++;
	}

	@Override
	public String getIdColumn() {
		return _ID;
	}

	@Override
	public int getTimesDownloaded() {
		return mTimesDownloaded;
	}

	@Override
	public void incrementDownloaded() {
		mTimesDownloaded++;
	}

	/**
	 * Copies the ids, the descriptive fields and the counters, but not the due date or the message
	 * content. The copy's mParcelParent keeps the default value true instead of taking this link's
	 * value.
	 */
	@Override
	public AttachLink copy() {
		AttachLink result = new AttachLink();
		result.mId = mId;
		result.mName = mName;
		result.mSize = mSize;
		result.mContentType = mContentType;
		result.mStaticFile = mStaticFile;
		result.mFileId = mFileId;
		result.mDownloadLink = mDownloadLink;
		result.mTimesDownloaded = mTimesDownloaded;
		result.mTimesRequested = mTimesRequested;
		return result;
	}

	public void setParcelParent(boolean parcelParent) {
		mParcelParent = parcelParent;
	}

	public boolean isParcelParent() {
		return mParcelParent;
	}

	/**
	 * Defaults to true, so a new link writes its parent into parcels unless setParcelParent(false)
	 * is called first. Field initializers run before any constructor body, so this value is
	 * already set when the constructors start.
	 */
	private boolean mParcelParent = true;

	public MailMessageContent getMessageContent() {
		return mMessageContent;
	}
}
