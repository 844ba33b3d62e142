/*
 * Builds a ConfigurationContent from the server's configuration JSON: promo plates, auth-flow
 * switches, string and drawable resources, and optional settings under "config". The promo section
 * is required and its errors propagate, while the auth-flow and resource sections catch
 * JSONException and keep what was read before it. Each plate is parsed with a new PlateParser and
 * linked back to the shared content object, and applyConfig runs last, only when a "config" object
 * exists.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.StringResEntry;

public class ConfigurationParser extends JsonParser {
    @Override
    public Object parseJson(JSONObject json) throws JSONException {
        return parseConfiguration(json);
    }

    public ConfigurationContent parseConfiguration(JSONObject json) throws JSONException {
        ConfigurationContent configurationContent = new ConfigurationContent();
        JSONObject promoObject = json.getJSONObject("promo");
        JSONArray plates = promoObject.getJSONArray("plates");
        List<Plate> result = new ArrayList<>();
        for (int i = 0; i < plates.length(); i++) {
            JSONObject jo = plates.getJSONObject(i);
            Plate plate = new PlateParser().parsePlate(jo);
            plate.setContent(configurationContent);
            // The index is the plate's position in the server array, set before filtering, so kept
            // plates can have gaps, e.g. indexes 0 and 2 when plate 1 has a zero counter.
            plate.setIndex(i);
            // Only plates of a known type with a positive counter are kept.
            if (plate.getType() != PlateType.UNKNOWN) {
                if (plate.getCounter() > 0) {
                    result.add(plate);
                }
            }
        }
        // The id is the constant 1, so every parsed configuration carries the same id.
        configurationContent.setId(1L);
        configurationContent.setPlates(result);
        boolean smartlockEnabled = false;
        boolean accountManagerEnabled = false;
        JSONArray domens = new JSONArray();
        JSONArray accountList = new JSONArray();
        // A missing auth_flow, smartlock or account_manager key throws inside this block; with
        // auth_flow missing both switches stay false and the domain and account-type lists are
        // stored as "[]".
        try {
            JSONObject authFlow = json.getJSONObject("auth_flow");
            if (authFlow != null) {
                JSONObject smartLock = authFlow.getJSONObject("smartlock");
                smartlockEnabled = smartLock.getBoolean("enable");
                JSONObject accountManager = authFlow.getJSONObject("account_manager");
                accountManagerEnabled = accountManager.getBoolean("enable");
                domens = accountManager.getJSONArray("domains");
                accountList = accountManager.getJSONArray("account_types");
            } else {
                accountManagerEnabled = smartlockEnabled = false;
            }
        } catch (JSONException ex) {
            // values read before the failure are kept
        }
        configurationContent.setSmartLockEnabled(smartlockEnabled);
        configurationContent.setAccountManagerEnabled(accountManagerEnabled);
        configurationContent.setDomainsJSON(domens.toString());
        configurationContent.setAccountManagerTypesJSON(accountList.toString());
        configurationContent.setStrings(parseStrings(json));
        configurationContent.setDrawables(parseDrawables(json));
        // optJSONObject gives null when "config" is missing or not an object, so applyConfig is
        // skipped and light mode and fetch period are not set here.
        if (json.optJSONObject("config") != null) {
            applyConfig(configurationContent, json.getJSONObject("config"));
        }
        return configurationContent;
    }

    private void applyConfig(ConfigurationContent content, JSONObject config) throws JSONException {
        // Light mode is off when the key is absent; a non-boolean value throws out of
        // parseConfiguration.
        content.setLightModeEnabled(config.has("light_mode") && config.getBoolean("light_mode"));
        // step 1: to second
        // step 2: if value <= 0 fetching disabled
        // step 3: if value > 0 but less 15 min can be set to 15 min
        // step 4: if more that 15 min, save as is
        int period = config.optInt("local_push_polling_period") * 60;
        if (period <= 0) {
            content.setFetchPeriod(0);
        } else if (period > 0 && period < 15 * 60) {
            content.setFetchPeriod(15 * 60);
        } else {
            content.setFetchPeriod(period);
        }
    }

    /**
     * Each group in resources.strings has optional locale, orientation, width and height
     * qualifiers applied to all its key/value pairs. Any JSONException ends parsing and returns
     * the entries gathered so far; a missing section yields an empty list.
     */
    private List<StringResEntry> parseStrings(JSONObject jsonArray) {
        List<StringResEntry> entryList = new ArrayList<>();
        try {
            if (jsonArray.has("resources")) {
                JSONObject resources = jsonArray.getJSONObject("resources");
                if (resources.has("strings")) {
                    JSONArray array = resources.getJSONArray("strings");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        String locale = jo.has("locale") ? jo.getString("locale") : null;
                        String orientation = jo.has("orientation") ? jo.getString("orientation") : null;
                        String width = jo.has("width") ? jo.getString("width") : null;
                        String height = jo.has("height") ? jo.getString("height") : null;
                        JSONArray values = jo.getJSONArray("values");
                        for(int j = 0; j < values.length(); j++) {
                            JSONObject obj = values.getJSONObject(j);
                            String key = obj.getString("key");
                            String value = obj.getString("value");
                            // Only pairs with no locale or a locale exactly four characters long
                            // are kept; others are dropped without notice.
                            if (locale == null || locale.length() == 4) {
                                entryList.add(new StringResEntry(key, value, locale, orientation, width, height));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        return entryList;
    }

    /**
     * Walks resources.drawable the same way, but each group needs a "size" that is attached to
     * every entry in it; the first JSONException stops the walk and the partial list is returned.
     */
    public static List<DrawableResEntry> parseDrawables(JSONObject jsonArray) {
        List<DrawableResEntry> result = new ArrayList<>();
        try {
            if (jsonArray.has("resources")) {
                JSONObject resources = jsonArray.getJSONObject("resources");
                if (resources.has("drawable")) {
                    JSONArray array = resources.getJSONArray("drawable");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        String size = jo.getString("size");
                        JSONArray values = jo.getJSONArray("values");
                        for(int j = 0; j < values.length(); j++) {
                            JSONObject obj = values.getJSONObject(j);
                            String key = obj.getString("key");
                            String value = obj.getString("value");
                            DrawableResEntry entry = new DrawableResEntry(key, value, size);
                            result.add(entry);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // I do nothing here
        }
        return result;
    }
}
