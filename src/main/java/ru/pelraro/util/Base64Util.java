package ru.pelraro.util;

import android.util.Base64;

/**
 * Base64 of stored secrets, without line breaks.
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
