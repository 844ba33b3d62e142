package ru.pelraro.util.log.logger;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import ru.pelraro.util.log.logger.utils.ISO8601DateParser;

/**
 *     Class for event logging. To group params into json object params org.json.JSONObject is using.
 * Default param list contains:
 * <table border="1">
 * <tr><td>Param Name</td><td>Description</td></tr>
 * <tr><td>event</td><td>Name that is passed to {@link Event#Event(String)} as eventName</td></tr>
 * <tr><td>time</td><td>Date and time that is saved during {@link Event#Event(String)} is called</td></tr>
 * </table>
 *
 * @see FileLogger
 */
public class Event implements Serializable {
    private static final long serialVersionUID = -6631822685628807918L;
    /**
     * A LinkedHashMap keeps insertion order, so "event" and "time" are put first. Reusing a name
     * overwrites the value but keeps the key's original position.
     */
    private final HashMap<String,String> mEvents = new LinkedHashMap<>();

    /**
     * Constructor
     * @param eventName Specifies event name, e.g. "launchWelcomeActivity".
     */
    public Event(String eventName) {
        mEvents.put("event", eventName);
        mEvents.put("time", ISO8601DateParser.toString(new Date()));
    }

    /**
     * Add param to event. Please use same param names for
     * monitoring common points. Be careful with param names
     * as some of them are reserved: "event", "time".
     * @param name Name of parameter.
     * @param param Value of parameter.
     */
    public void addParam(String name, String param) {
        // The value is stored already JSON-quoted, quotes included. JSONObject then escapes it
        // again in toString(), so readers must unquote twice.
        mEvents.put(name, JSONObject.quote(param));
    }

    @Override
    public String toString() {
        // Serialized on every call, so the output reflects params added up to that point.
        JSONObject jsonObject = new JSONObject(mEvents);
        return jsonObject.toString();
    }
}
