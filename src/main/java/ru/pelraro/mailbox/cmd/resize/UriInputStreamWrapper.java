package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An image behind a content uri, such as one picked from the gallery; its size is the one the
 * picker reported.
 */
public class UriInputStreamWrapper implements InputStreamWrapper {

    private static final long serialVersionUID = 1L;

    private final String mUri;
    private final long mSize;

    public UriInputStreamWrapper(String uri, long size) {
        mUri = uri;
        mSize = size;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(mUri));
        if (stream == null) {
            throw new FileNotFoundException(mUri);
        }
        return stream;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public String getFilePath() {
        return null;
    }
}
