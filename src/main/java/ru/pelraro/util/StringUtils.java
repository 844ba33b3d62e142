package ru.pelraro.util;

import java.text.Normalizer;

/**
 * Tidying of display names taken from mail headers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the text in Unicode composed form with runs of white space made one space and the
     * ends trimmed.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFC).replaceAll("\\s+", " ").trim();
    }

    /**
     * @return the text without the backslash escapes of a quoted header word, trimmed.
     */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\\\(.)", "$1").trim();
    }
}
