/*
 * Attachment backed by a file on the device and addressed by a file URI. It opens the file
 * directly, always reports itself as local with the attach type, and offers a thumbnail for image
 * and video MIME types. It adds an optional content id, which is parcelled after the base fields
 * as an int flag followed by the string.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import ru.pelraro.filemanager.models.MediaTypeResolver;
import ru.pelraro.util.FileNameUtils;

public class MailAttacheEntryLocalFile extends MailAttacheEntry {

    private static final long serialVersionUID = 1041914181381369740L;

    private final String mCid;

    public static final Parcelable.Creator<MailAttacheEntryLocalFile> CREATOR = new Creator<MailAttacheEntryLocalFile>() {

        @Override
        public MailAttacheEntryLocalFile[] newArray(int size) {
            return new MailAttacheEntryLocalFile[size];
        }

        @Override
        public MailAttacheEntryLocalFile createFromParcel(Parcel source) {
            return new MailAttacheEntryLocalFile(source);
        }
    };

    /**
     * Full constructor used when a path and content id are known.
     */
    public MailAttacheEntryLocalFile(long size, String displayName, String path, String uri, String cid) {
        super(size, displayName, path, uri);
        mCid = cid;
    }

    /**
     * The three-argument base constructor leaves the file path empty, and the content id is null.
     */
    public MailAttacheEntryLocalFile(long size, String displayName, Uri uri) {
        super(size, displayName, uri.toString());
        mCid = null;
    }

    protected MailAttacheEntryLocalFile(Parcel in) {
        super(in);

        String cid = null;
        // A flag greater than zero means writeToParcel wrote a content id after it.
        if (in.readInt() > 0) {
            cid = in.readString();

        }
        mCid = cid;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean hasThumbnail(Context context) {
        // The MIME type is derived from the display name and lowercased before matching.
        final String mimeType = FileNameUtils.getMimeType(getFullName()).toLowerCase();
        return MediaTypeResolver.isImageMime(mimeType) || MediaTypeResolver.isVideoMime(mimeType);
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        return getInputStreamBlocking(getUri().toString());
    }

    /**
     * The string must parse as an absolute file URI for File; a malformed URI or a missing file is
     * caught, and the method returns null instead of throwing.
     */
    protected InputStream getInputStreamBlocking(String uriString) {
        FileInputStream fis = null;
        try {
            File file = new File(new URI(uriString));
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return fis;
    }

    @Override
    public String getType() {
        return TYPE_ATTACH;
    }

    @Override
    public String getCid() {
        return mCid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The int flag written here is what the parcel constructor checks before reading the
        // content id.
        if (mCid == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(mCid);
        }
    }
}
