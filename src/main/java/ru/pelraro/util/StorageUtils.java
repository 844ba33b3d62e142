package ru.pelraro.util;

/**
 * Storage helpers.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return the state of the external storage, one of the Environment.MEDIA_* values.
     */
    public static String getExternalStorageState() {
        return ExternalStorage.getState();
    }
}
