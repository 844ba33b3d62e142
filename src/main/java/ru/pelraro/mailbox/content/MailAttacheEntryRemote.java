/*
 * Describes an attachment reached through a content URI. It reports itself as not local, decides
 * on a thumbnail from the file extension, and opens its bytes through the Android content
 * resolver, while the superclass constructor restores it from a parcel.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.filemanager.models.MediaTypeResolver;
import ru.pelraro.util.FileNameUtils;

public class MailAttacheEntryRemote extends MailAttacheEntry {

    private static final long serialVersionUID = -4843507587919719715L;

    @Override
    public boolean isLocal() {
        return false;
    }

    public MailAttacheEntryRemote(long size, String fullName, String uri) {
        super(size, fullName, uri);
    }

    @Override
    public boolean hasThumbnail(Context context) {
        // The extension is lowercased before the check, so "PNG" and "png" give the same answer.
        final String fileExt = FileNameUtils.getExtension(getFullName());
        String lowerFileExt = fileExt.toLowerCase();
        return MediaTypeResolver.isImageMime(lowerFileExt);
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        try {
            // This may block while the provider opens the stream, and a missing file is logged and
            // turns into a null return rather than an exception.
            return context.getContentResolver().openInputStream(Uri.parse(getUri()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final Parcelable.Creator<MailAttacheEntryRemote> CREATOR = new Parcelable.Creator<MailAttacheEntryRemote>() {
        @Override
        public MailAttacheEntryRemote createFromParcel(Parcel src) {
            return new MailAttacheEntryRemote(src);
        }

        @Override
        public MailAttacheEntryRemote[] newArray(int size) {
            return new MailAttacheEntryRemote[size];
        }
    };

    private MailAttacheEntryRemote(Parcel src) {
        super(src);
    }

    @Override
    public int hashCode() {
        // The hash uses only the URI, and a null URI hashes to zero.
        return getUri() != null ? getUri().hashCode() : 0;
    }

    @Override
    public String getType() {
        return "attach";
    }

    @Override
    public String getCid() {
        return null;
    }
}
