package ru.pelraro.mailbox.cmd.server.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the parsers of JSON objects. A parser turns one object into an item through
 * {@link #parse(JSONObject)}, which subclasses implement under that name or as
 * {@link #parseJson(JSONObject)} (each of the two defaults to the other, so a subclass gives one of
 * them), and a JSON array into the list of the items of the objects it accepts.
 *
 * @param <T> the type of the parsed items
 */
public abstract class JsonParser<T> {

    public T parse(JSONObject json) throws JSONException {
        return parseJson(json);
    }

    public T parseJson(JSONObject json) throws JSONException {
        return parse(json);
    }

    /**
     * Whether an object of an array is one this parser reads; all by default.
     */
    protected boolean accepts(JSONObject json) {
        return true;
    }

    /**
     * The items of the accepted objects of the array, in its order; elements that are not
     * objects are skipped.
     */
    public List<T> parseArray(JSONArray array) throws JSONException {
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null && accepts(json)) {
                items.add(parse(json));
            }
        }
        return items;
    }
}
