package ru.pelraro.util;

/**
 * Casts a host (usually an activity) to a callback interface it must implement.
 */
public final class CastUtils {

    private CastUtils() {
    }

    /**
     * @throws ClassCastException when the object does not implement the type, naming both.
     */
    public static <T> T castTo(Object object, Class<T> type) {
        return FileSizeFormatter.castTo(object, type);
    }
}
