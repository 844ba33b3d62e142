package ru.pelraro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

/**
 * Small static helpers shared by the whole application: file sizes for display, the null-safe
 * reading of server JSON used by the parsers, the look-up of an activity's callback interfaces,
 * network state, e-mail addresses, and arrays and lists.
 */
public final class FileSizeFormatter {

    private FileSizeFormatter() {
    }

    // ---- sizes ----

    /**
     * @return the size in bytes for display, in the unit that fits it, e.g. "512 KB".
     */
    public static String format(Context context, long sizeInBytes) {
        return Formatter.formatFileSize(context, sizeInBytes);
    }

    public static String formatSize(Context context, long sizeInBytes) {
        return format(context, sizeInBytes);
    }

    // ---- text ----

    /**
     * @return the items joined with ", ", as they are shown in a message.
     */
    public static String format(List<String> items) {
        return join(items);
    }

    public static String join(List<String> items) {
        return items == null ? "" : TextUtils.join(", ", items);
    }

    // ---- JSON ----

    /**
     * @return the string under the key, or the fallback when the key is absent or JSON null.
     */
    public static String optString(JSONObject json, String key, String fallback) {
        if (json == null || json.isNull(key)) {
            return fallback;
        }
        return json.optString(key, fallback);
    }

    public static String optString(JSONArray json, int index, String fallback) {
        if (json == null || json.isNull(index)) {
            return fallback;
        }
        return json.optString(index, fallback);
    }

    public static String getOptString(JSONObject json, String key, String fallback) {
        return optString(json, key, fallback);
    }

    /**
     * Like {@link #optString(JSONObject, String, String)}, but an empty text gives the fallback too.
     */
    public static String optText(JSONObject json, String key, String fallback) {
        String value = optString(json, key, fallback);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * @return the number under the key, or the fallback when it is absent, JSON null or not a number.
     */
    public static int optInt(JSONObject json, String key, int fallback) {
        if (json == null || json.isNull(key)) {
            return fallback;
        }
        return json.optInt(key, fallback);
    }

    public static int optInt(JSONArray json, int index, int fallback) {
        if (json == null || json.isNull(index)) {
            return fallback;
        }
        return json.optInt(index, fallback);
    }

    public static int getOptInt(JSONObject json, String key, int fallback) {
        return optInt(json, key, fallback);
    }

    public static long optLong(JSONObject json, String key, long fallback) {
        if (json == null || json.isNull(key)) {
            return fallback;
        }
        return json.optLong(key, fallback);
    }

    public static long optLong(JSONArray json, int index, long fallback) {
        if (json == null || json.isNull(index)) {
            return fallback;
        }
        return json.optLong(index, fallback);
    }

    /**
     * @return the array under the key, or null when there is none.
     */
    public static JSONArray optJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONArray getOptJsonArray(JSONObject json, String key) {
        return optJSONArray(json, key);
    }

    // ---- callbacks of the host activity ----

    /**
     * @return the object as the given type, or null when it does not implement it (the callers
     * then leave the callback out).
     */
    public static <T> T cast(Object object, Class<T> type) {
        return find(object, type);
    }

    /**
     * @return the host as the callback type it must implement.
     * @throws ClassCastException when it does not implement the type, naming both.
     */
    public static <T> T castTo(Object host, Class<T> type) {
        if (!type.isInstance(host)) {
            throw new ClassCastException(host + " must implement " + type.getName());
        }
        return type.cast(host);
    }

    public static <T> T castActivity(Object activity, Class<T> type) {
        return castTo(activity, type);
    }

    public static <T> T getImplementation(Object activity, Class<T> type) {
        return castTo(activity, type);
    }

    /**
     * @return the object as the given type, or null when it does not implement it.
     */
    public static <T> T find(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static <T> T findListener(Object object, Class<T> type) {
        return find(object, type);
    }

    // ---- network ----

    /**
     * @return whether the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    // ---- e-mail ----

    public static boolean isValidEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * @return the first address in the text; an address with an empty e-mail when there is none.
     */
    public static EmailAddress parseAddress(String text) {
        EmailAddress[] addresses = AddressParser.parse(text);
        return addresses.length > 0 ? addresses[0] : new EmailAddress("", "", "");
    }

    public static EmailAddress parseEmailAddress(String text) {
        return parseAddress(text);
    }

    /**
     * @return the name of the person, or the comment when the address has no name.
     */
    public static String getPersonalName(EmailAddress address) {
        return TextUtils.isEmpty(address.getName()) ? address.getComment() : address.getName();
    }

    /**
     * @return the name of the person to show, or the e-mail when the address has no name.
     */
    public static String getDisplayName(EmailAddress address) {
        return address.getDisplayName();
    }

    // ---- arrays and lists ----

    /**
     * @return a new array with the items of the first array, then those of the second.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Splits the list into the windows of the given size that follow each other with a step of
     * one: [a, b, c] in windows of 2 gives [a, b] and [b, c]. Each window is a new list of the
     * given class. A list shorter than the size gives no window.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> List<List<T>> partition(List<T> list, int size, Class<? extends List> listClass) {
        List<List<T>> result = new ArrayList<>();
        for (int start = 0; start + size <= list.size(); start++) {
            List<T> window;
            try {
                window = listClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException("cannot create " + listClass, e);
            }
            window.addAll(list.subList(start, start + size));
            result.add(window);
        }
        return result;
    }
}
