package ru.pelraro.util;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @return the items of the first array followed by those of the second; a null array adds
     * nothing ({@link FileSizeFormatter#concat}).
     */
    public static String[] concat(String[] first, String[] second) {
        return FileSizeFormatter.concat(first, second);
    }
}
