package ru.pelraro.util;

import android.os.Environment;

/**
 * The state of the primary external storage, one of the Environment.MEDIA_* values.
 */
public final class ExternalStorage {

    private ExternalStorage() {
    }

    public static String getState() {
        try {
            return Environment.getExternalStorageState();
        } catch (RuntimeException e) {
            // Some devices throw while the storage is being mounted.
            return Environment.MEDIA_UNKNOWN;
        }
    }
}
