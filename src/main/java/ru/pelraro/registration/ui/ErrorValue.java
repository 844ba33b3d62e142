package ru.pelraro.registration.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One error of a registration answer: the field it is about ("login", "email", "domain",
 * "name.first", "name.last", "password", "auth_token", ...) and why.
 */
public class ErrorValue implements Serializable {

    private static final long serialVersionUID = -3197433453305046371L;

    private final String mKey;
    private final ErrorStatus mErr;

    public ErrorValue(String key, ErrorStatus err) {
        mKey = key;
        mErr = err;
    }

    public String getKey() {
        return mKey;
    }

    public ErrorStatus getErr() {
        return mErr;
    }

    /**
     * The errors of an answer body: a list of {"key": ..., "error": ...}, or one such object.
     */
    public static List<ErrorValue> parse(Object body) {
        List<ErrorValue> errors = new ArrayList<>();
        JSONArray array = body instanceof JSONArray ? (JSONArray) body : new JSONArray();
        if (body instanceof JSONObject) {
            array.put(body);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                errors.add(new ErrorValue(item.optString("key"), ErrorStatus.fromCode(item.optString("error"))));
            }
        }
        return errors;
    }

    @Override
    public String toString() {
        return mKey + ":" + mErr;
    }
}
