package ru.pelraro.util.push;

import org.json.JSONObject;

/**
 * One part of the push-registration payload, which writes itself as JSON.
 */
public abstract class PushSettings {

    public abstract JSONObject toJson();
}
