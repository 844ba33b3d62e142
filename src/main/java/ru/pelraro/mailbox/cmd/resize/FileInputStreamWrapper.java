package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An image held in a file of the device.
 */
public class FileInputStreamWrapper implements InputStreamWrapper {

    private static final long serialVersionUID = 1L;

    private final String mPath;

    public FileInputStreamWrapper(String path) {
        mPath = path;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(mPath);
    }

    @Override
    public long getSize() {
        return new File(mPath).length();
    }

    @Override
    public String getFilePath() {
        return mPath;
    }
}
