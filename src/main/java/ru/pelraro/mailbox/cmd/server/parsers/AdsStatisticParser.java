/*
 * Maps one statistics JSON object to an AdsStatistic that holds a tracking URL and an action type;
 * both "url" and "type" are required.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsStatistic;

public class AdsStatisticParser extends JsonParser {

    @Override
    public Object parse(JSONObject root) throws JSONException {
        return parseStatistic(root);
    }

    public AdsStatistic parseStatistic(JSONObject root) throws JSONException {
        AdsStatistic statistic = new AdsStatistic();
        String url = root.getString("url");
        statistic.setActionType(parseActionType("type", root));
        statistic.setUrl(url);
        return statistic;
    }

    private static AdsStatistic.ActionType parseActionType(String name, JSONObject root) throws JSONException {
        String type = root.getString(name);
        try {
            // Lookup is case-insensitive because the name is upper-cased first. Any name not found
            // in ActionType becomes UNKNOWN, and AdsProviderParser filters those out.
            return AdsStatistic.ActionType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }
        return AdsStatistic.ActionType.UNKNOWN;
    }

}
