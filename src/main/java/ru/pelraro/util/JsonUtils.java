package ru.pelraro.util;

import org.json.JSONObject;

/**
 * Null-safe reading of server JSON: a missing key or JSON null gives the fallback.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static String getString(JSONObject json, String key, String fallback) {
        return FileSizeFormatter.optString(json, key, fallback);
    }

    public static int getInt(JSONObject json, String key, int fallback) {
        return FileSizeFormatter.optInt(json, key, fallback);
    }

    public static long getLong(JSONObject json, String key, long fallback) {
        return FileSizeFormatter.optLong(json, key, fallback);
    }
}
