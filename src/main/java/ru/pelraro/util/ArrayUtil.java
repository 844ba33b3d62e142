package ru.pelraro.util;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @return the items of the first array followed by those of the second; a null array counts
     * as empty.
     */
    public static String[] concat(String[] first, String[] second) {
        if (first == null) {
            return second == null ? new String[0] : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
