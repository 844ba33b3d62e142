/*
 * Attachment entry for a local file whose content is read through the ContentResolver from its
 * stored URI string. A Parcelable CREATOR rebuilds it from a parcel.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class CloudAttachEntry extends MailAttacheEntryLocalFile {

    public final static Parcelable.Creator<CloudAttachEntry> CREATOR = new Parcelable.Creator<CloudAttachEntry>() {
        @Override
        public CloudAttachEntry createFromParcel(Parcel source) {
            return new CloudAttachEntry(source);
        }

        @Override
        public CloudAttachEntry[] newArray(int size) {
            return new CloudAttachEntry[size];
        }
    };

    public CloudAttachEntry(long size, String name, Uri uri) {
        super(size, name, uri);
    }

    private CloudAttachEntry(Parcel in) {
        super(in);
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        ContentResolver resolver = context.getContentResolver();
        InputStream is = null;
        try {
            is = resolver.openInputStream(Uri.parse(getUri()));
        } catch (FileNotFoundException ignored) {
        }
        return is;
    }

}
