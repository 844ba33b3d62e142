package ru.pelraro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes the URL-encoded (UTF-8, "+" for a space) texts of the server's message lists.
 */
public final class UrlDecodeUtils {

    private UrlDecodeUtils() {
    }

    /**
     * @return the decoded text, or the text as it is when it is not validly encoded.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }
}
