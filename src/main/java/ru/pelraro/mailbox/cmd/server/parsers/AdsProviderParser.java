/*
 * Turns one ad-source JSON object into an AdsProvider holding its timeout, provider type,
 * placement id, call-to-action look, colors, optional extras and tracking statistics.
 * parseProvider is the entry point, and parse delegates to it. The helpers then fill the same
 * provider one after another. Extras are applied after the root call-to-action, so a
 * call-to-action inside extras overrides the root one. For the same reason, the statistics from
 * extras come before the root statistics in the provider's list.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;

public class AdsProviderParser extends JsonParser {

    @Override
    public Object parse(JSONObject root) throws JSONException {
        return parseProvider(root);
    }

    public AdsProvider parseProvider(JSONObject root) throws JSONException {
        AdsProvider provider = new AdsProvider();
        // "timeout" is required here and "name" is required in parseProviderType; getInt and
        // getString throw JSONException when a key is missing, which aborts the whole provider.
        provider.setDelayTimeout(root.getInt("timeout"));
        provider.setProvider(parseProviderType(root, AdsProvider.Type.RB_SERVER));
        provider.setPlacementId(ru.pelraro.util.JsonUtils.getString(root, "placementId", ""));

        if (root.has("call-to-action")) {
            applyCallToAction(root.getJSONObject("call-to-action"), provider);
        }
        // A missing key or a string that Color.parseColor rejects both give 0.
        provider.setBgColor(root.has("content_bg_color") ? parseColor(root.getString("content_bg_color"), 0) : 0);
        provider.setStrokeColor(root.has("frame_color") ? parseColor(root.getString("frame_color"), 0) : 0);

        if (root.has("extras")) {
            applyExtras(root.getJSONObject("extras"), provider);
        } else {
            provider.setBannerType(AdsProvider.BannerType.NATIVE);
        }

        provider.getStatistic().addAll(parseStatistics(root));

        return provider;
    }

    private void applyCallToAction(JSONObject callToAction, AdsProvider provider) throws JSONException {
        // "color" must be present, but an unparseable value falls back to Color.GRAY. A missing
        // border color also gives gray, and a missing "visible" flag counts as visible.
        int color = parseColor(callToAction.getString("color"), Color.GRAY);
        int borderColor = callToAction.has("border_color") ? parseColor(callToAction.getString("border_color"), Color.GRAY) : Color.GRAY;
        boolean visible = !callToAction.has("visible") || callToAction.getBoolean("visible");

        String title = callToAction.optString("title");
        if (title != null)
            provider.setCtaTitle(title);

        provider.setCtaColor(color);
        provider.setCtaBorderColor(borderColor);
        provider.setCtaVisible(visible);
    }

    private void applyExtras(JSONObject extras, AdsProvider provider) throws JSONException {
        provider.setTitle(ru.pelraro.util.JsonUtils.getString(extras, "title", null));
        provider.setDescription(ru.pelraro.util.JsonUtils.getString(extras, "description", null));
        provider.setExternId(ru.pelraro.util.JsonUtils.getString(extras, "extern_id", null));
        provider.setUrlScheme(ru.pelraro.util.JsonUtils.getString(extras, "urlscheme", null));
        provider.setRating(ru.pelraro.util.JsonUtils.getInt(extras, "rating", 0));
        provider.setIconUrl(ru.pelraro.util.JsonUtils.getString(extras, "icon", null));
        provider.setTrackLink(ru.pelraro.util.JsonUtils.getString(extras, "trackingLink", null));
        // A missing or empty "type" yields NATIVE. An unrecognised one yields UNSUPPORTED_FORMAT,
        // and AdvertisingParser's provider list then drops that provider.
        provider.setBannerType(parseBannerType(extras, AdsProvider.BannerType.NATIVE));
        provider.getStatistic().addAll(parseStatistics(extras));
        if (extras.has("call-to-action")) {
            applyCallToAction(extras.getJSONObject("call-to-action"), provider);
        }
    }

    private Collection<AdsStatistic> parseStatistics(JSONObject root) throws JSONException {
        JSONArray jRoot = root.optJSONArray("statistics");
        AdsStatisticParser statisticParser = new AdsStatisticParser();
        Collection<AdsStatistic> statistic = new ArrayList<AdsStatistic>();
        if (jRoot != null) {
            for (int i = 0; i < jRoot.length(); i++) {
                AdsStatistic stat = statisticParser.parseStatistic(jRoot.getJSONObject(i));
                // Entries whose type the statistic parser could not map come back as UNKNOWN and
                // are dropped here. A missing "statistics" array gives an empty collection.
                if (!stat.getActionType().equals(AdsStatistic.ActionType.UNKNOWN)) {
                    statistic.add(stat);
                }
            }
        }
        return statistic;
    }

    private static AdsProvider.Type parseProviderType(JSONObject root, AdsProvider.Type defaultType) throws JSONException {
        String name = root.getString("name");
        try {
            // Names are matched case-insensitively by upper-casing, so "rb_server" maps to
            // RB_SERVER. An unknown name falls back to the given default instead of failing.
            return AdsProvider.Type.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }
        return defaultType;
    }


    /**
     * Catching RuntimeException covers the IllegalArgumentException that Color.parseColor throws
     * for unknown strings, so parseColor("#12", 0) returns 0.
     */
    public static int parseColor(String value, int defaultValue) {
        int color = defaultValue;
        try {
            color = Color.parseColor(value);
        } catch (RuntimeException ignored) {
        }
        return color;
    }

    private static AdsProvider.BannerType parseBannerType(JSONObject root, AdsProvider.BannerType defaultType) throws JSONException {
        String name = root.optString("type");
        // optString returns an empty string for a missing key, so an empty name stands for absence
        // here.
        if (!name.isEmpty()) {
            try {
                return AdsProvider.BannerType.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return AdsProvider.BannerType.UNSUPPORTED_FORMAT;
            }
        }
        return defaultType;
    }

}
