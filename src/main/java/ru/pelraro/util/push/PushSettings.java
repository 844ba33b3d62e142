package ru.pelraro.util.push;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of the push-registration payload, which writes itself as JSON.
 */
public abstract class PushSettings {

    public abstract JSONObject toJson();

    /**
     * Puts the value under the key only when it is not empty, so that the payload holds no empty
     * optional fields.
     */
    protected void putIfExist(JSONObject dest, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            dest.put(key, value);
        }
    }
}
