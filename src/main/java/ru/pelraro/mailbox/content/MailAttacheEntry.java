/*
 * Base for mail attachment entries. It holds the size, display name, URI, file path and a mutable
 * id, and supplies equality, hashing, MIME lookup and the Parcel layout that subclasses share.
 * Subclasses provide the byte source, the local flag, the type and the content id. In a parcel the
 * size comes first as a long, then the URI, name and path, each preceded by a presence byte where
 * 1 means present. Subclasses append their own fields after these.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class MailAttacheEntry implements Parcelable, Serializable, AttachInformation {

    private static final long serialVersionUID = 7882702261890390597L;

    /**
     * Type values that subclasses return from getType.
     */
    public static final String TYPE_ATTACH = "attach";
    public static final String TYPE_FORWARD = "forward";

    /**
     * Size in bytes
     */
    private final long mSize;
    private final String mDisplayName;
    private final String mUri;
    private final String mFilePath;
    /**
     * The only mutable field; it is not written to the parcel and is not part of equality, so it
     * is null after unparcelling.
     */
    private String mId;

    /**
     * Each string is read only when its preceding flag byte is 1, which mirrors writeToParcel
     * field for field.
     */
    public MailAttacheEntry(Parcel in) {
        mSize = in.readLong();
        if (in.readByte() == 1) {
            mUri = in.readString();
        } else {
            mUri = null;
        }
        if (in.readByte() == 1) {
            mDisplayName = in.readString();
        } else {
            mDisplayName = null;
        }
        if (in.readByte() == 1) {
            mFilePath = in.readString();
        } else {
            mFilePath = null;
        }
    }

    public MailAttacheEntry(long size, String displayName, String uri) {
        mSize = size;
        mDisplayName = displayName;
        mUri = uri;
        // This constructor stores an empty path rather than null, and that affects equality with
        // entries built with a null path.
        mFilePath = "";
    }

    public MailAttacheEntry(long size, String displayName, String filePath, String uri) {
        mSize = size;
        mDisplayName = displayName;
        mFilePath = filePath;
        mUri = uri;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getSize() {
        return mSize;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MailAttacheEntry))
            return false;

        MailAttacheEntry that = (MailAttacheEntry) o;

        if (mSize != that.mSize)
            return false;
        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null)
            return false;
        return !(mFilePath != null ? !mFilePath.equals(that.mFilePath) : that.mFilePath != null);
    }

    @Override
    public int hashCode() {
        // The long size is folded into an int by XOR-ing its high and low halves, then URI and
        // path are mixed in with the usual multiplier of 31.
        int result = (int) (mSize ^ (mSize >>> 32));
        result = 31 * result + (mUri != null ? mUri.hashCode() : 0);
        result = 31 * result + (mFilePath != null ? mFilePath.hashCode() : 0);
        return result;
    }

    public abstract boolean isLocal();

    public abstract InputStream getInputStreamBlocking(Context context) throws IOException;

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    @Override
    public String getContentType() {
        String extension = null;
        // The check lastDot > 0 skips names that start with a dot, so ".profile" gives null, and
        // "file." gives an empty extension and also null; "report.pdf" looks up "pdf".
        int lastDot = mDisplayName.lastIndexOf('.');
        if (lastDot > 0) {
            extension = mDisplayName.substring(lastDot + 1);
        }
        if (!TextUtils.isEmpty(extension)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    public abstract String getType();

    public abstract String getCid();

    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        // The builder argument is ignored; the stored URI string is simply parsed.
        return Uri.parse(mUri);
    }

    @Override
    public String getFullName() {
        return mDisplayName;
    }

    public String getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return "LetterAttacheEntry [mSize=" + mSize + ", mDisplayName=" + mDisplayName
                + ", mUri=" + mUri + "]";
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSize);
        // Writing a presence byte before each nullable string lets the reader tell null apart from
        // a present value.
        boolean uriNotNull = mUri != null;
        dest.writeByte((byte) (uriNotNull ? 1 : 0));
        if (uriNotNull) {
            dest.writeString(mUri);
        }
        boolean displayNameNotNull = mDisplayName != null;
        dest.writeByte((byte) (displayNameNotNull ? 1 : 0));
        if (displayNameNotNull) {
            dest.writeString(mDisplayName);
        }
        boolean filePathNotNull = mFilePath != null;
        dest.writeByte((byte) (filePathNotNull ? 1 : 0));
        if (filePathNotNull) {
            dest.writeString(mFilePath);
        }
    }
}
