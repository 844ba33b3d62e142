package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A source of image bytes that can be opened more than once (bounds pass, then decode pass) and
 * travels in intents.
 */
public interface InputStreamWrapper extends Serializable {

    InputStream openInputStream(Context context) throws FileNotFoundException;

    /**
     * The size of the source in bytes, 0 when unknown.
     */
    long getSize();

    /**
     * The path of the source file, or null when the source is not a file.
     */
    String getFilePath();
}
