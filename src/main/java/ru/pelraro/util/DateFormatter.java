package ru.pelraro.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats mail dates. In lists and headers a date of today shows its time only, a date of this
 * year its day and month, an older one the full date; the time follows the device's 12/24-hour
 * setting. {@link #formatDate(long)} gives the full form used in quoted headers,
 * "Mon, 6 Jun 2016, 14:05". After the device's time zone changes, {@link #resetTimeZone()} and
 * {@link #resetFormatters()} make the next calls use the new zone.
 */
public final class DateFormatter {

    private static final DateFormatter INSTANCE = new DateFormatter();

    private static volatile TimeZone sTimeZone = TimeZone.getDefault();

    private DateFormatter() {
    }

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    public static void resetTimeZone() {
        TimeZone.setDefault(null);
        sTimeZone = TimeZone.getDefault();
    }

    /**
     * Formatters are made for each call from the current zone and locale, so nothing cached
     * outlives a change of either.
     */
    public static void resetFormatters() {
        sTimeZone = TimeZone.getDefault();
    }

    /**
     * @return the full date and time, "EEE, d MMM yyyy, HH:mm".
     */
    public static String formatDate(long millis) {
        return formatter("EEE, d MMM yyyy, HH:mm").format(new Date(millis));
    }

    /**
     * @return the date of a message as shown in its header: the time for today, else the date
     * and the time.
     */
    public String format(long millis, Context context) {
        String time = formatter(timePattern(context)).format(new Date(millis));
        if (isToday(millis)) {
            return time;
        }
        return formatDate(millis, context) + ", " + time;
    }

    /**
     * @return the date of a message as shown in a list: the time for today, day and month for
     * this year, else the numeric date.
     */
    public String formatDate(long millis, Context context) {
        if (isToday(millis)) {
            return formatter(timePattern(context)).format(new Date(millis));
        }
        if (isThisYear(millis)) {
            return formatter("d MMM").format(new Date(millis));
        }
        return formatter("dd.MM.yy").format(new Date(millis));
    }

    private static String timePattern(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(sTimeZone);
        return format;
    }

    private static boolean isToday(long millis) {
        Calendar now = Calendar.getInstance(sTimeZone);
        Calendar date = Calendar.getInstance(sTimeZone);
        date.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isThisYear(long millis) {
        Calendar now = Calendar.getInstance(sTimeZone);
        Calendar date = Calendar.getInstance(sTimeZone);
        date.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == date.get(Calendar.YEAR);
    }
}
