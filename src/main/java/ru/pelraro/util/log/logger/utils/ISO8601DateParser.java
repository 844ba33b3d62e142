package ru.pelraro.util.log.logger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes dates in the ISO 8601 form used by the log events, e.g. "2016-07-01T12:30:05.123+0300".
 */
public final class ISO8601DateParser {

    private ISO8601DateParser() {
    }

    public static String toString(Date date) {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
    }
}
