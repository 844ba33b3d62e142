/*
 * Builds the section and banner model from a parsed JSON tree. parseSections picks the showcase
 * objects, parseSection reads each section's settings, status icons and banners, and parseBanner
 * reads each banner's fields and statistics URLs. Required fields are read with the throwing
 * getters, so one missing or mistyped field ends the whole parse with a JSONException. Private
 * holder classes carry icon-status and statistic entries only while one section or banner is being
 * parsed.
 */
package ru.pelraro.adman.json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "JsonParser")
public class JsonParser {

    private static final Log log = Log.getLog(JsonParser.class);

    public static List<Section> parseSections(JSONObject root) throws JSONException {
        Iterator<String> keys = root.keys();
        // Keyed by each section's index, so the result comes out in ascending index order whatever
        // the key order in the JSON; a repeated index keeps the section put last.
        SortedMap<Integer, Section> sectionsMap = new TreeMap<Integer, Section>(new SectionsComparator());
        while (keys.hasNext()) {
            String key = keys.next().toString();
            // Every key with this prefix must map to an object; all other keys are ignored.
            if (key.startsWith("showcase")) {
                JSONObject jsonSection = root.getJSONObject(key);
                if (jsonSection.has("index")) {
                    int index = jsonSection.getInt("index");
                    Section section = parseSection(jsonSection);
                    sectionsMap.put(index, section);
                } else {
                    // Sections without an index are logged and left out rather than failing the
                    // parse.
                    log.e("Can not find \"index\" in section.");
                }
            }
        }
        return new ArrayList<Section>(sectionsMap.values());
    }

    private static Section parseSection(JSONObject root) throws JSONException {
        Section section = new Section();
        JSONObject jsonSettings = root.getJSONObject("settings");
        String title = jsonSettings.getString("title");
        section.setTitle(title);
        Boolean hasNotification = jsonSettings.getBoolean("hasNotification");
        section.setHasNotification(hasNotification);
        section.setIcon(jsonSettings.getString("icon"));
        section.setIconHd(jsonSettings.getString("icon_hd"));
        section.setBubbleIcon(jsonSettings.getString("bubble_icon"));
        section.setBubbleIconHd(jsonSettings.getString("bubble_icon_hd"));

        // Status icons are collected first so each banner below can be matched against them by
        // status value.
        JSONArray jsonIconStatuses = jsonSettings.getJSONArray("icon_status");
        List<IconStatus> iconStatuses = new ArrayList<IconStatus>();
        for (int i = 0; i < jsonIconStatuses.length(); i++) {
            JSONObject jsonIconStatus = jsonIconStatuses.getJSONObject(i);
            iconStatuses.add(parseIconStatus(jsonIconStatus));
        }
        JSONArray jsonBanners = root.getJSONArray("banners");
        for (int i = 0; i < jsonBanners.length(); i++) {
            JSONObject jsonBanner = jsonBanners.getJSONObject(i);
            Banner banner = parseBanner(jsonBanner);
            // Banners with a blank or whitespace-only tracking link are dropped after being fully
            // parsed, so they must still carry every required field.
            if ((banner.getTrackingLink() != null)
                    && (banner.getTrackingLink().trim().length() > 0)) {
                // The first icon status whose value equals the banner status supplies both icons;
                // with no match the status icons stay unset.
                IconStatus iconStatus = findIconStatus(iconStatuses, banner.getStatus());
                if (iconStatus != null) {
                    banner.setStatusIcon(iconStatus.icon);
                    banner.setStatusIconHd(iconStatus.iconHd);
                }
                // The subitem field is compared as the text "true"; matching banners go to the
                // section's all-applications list instead of its main banner list.
                if(jsonBanner.getString("subitem").equals("true")) {
                    section.addAllApplicationsBanner(banner);
                } else {
                    section.addBanner(banner);
                }
            }
        }
        return section;
    }

    /**
     * Linear search returning the first entry with that value, or null when none matches.
     */
    private static IconStatus findIconStatus(List<IconStatus> iconStatuses, String status) {
        for (IconStatus iconStatus : iconStatuses) {
            if (iconStatus.value.equals(status)) {
                return iconStatus;
            }
        }
        return null;
    }

    private static IconStatus parseIconStatus(JSONObject jsonIconStatus) throws JSONException {
        IconStatus iconStatus = new IconStatus();
        iconStatus.value = jsonIconStatus.getString("value");
        iconStatus.icon = jsonIconStatus.getString("icon");
        iconStatus.iconHd = jsonIconStatus.getString("icon_hd");
        return iconStatus;
    }

    private static Banner parseBanner(JSONObject root) throws JSONException {
        Banner banner = new Banner();
        banner.setTimeout(root.getInt("timeout"));
        banner.setType(root.getString("type"));
        banner.setStatus(root.getString("status"));
        banner.setStatusTip(root.getString("statustip"));
        banner.setHasNotification(root.getBoolean("hasNotification"));
        banner.setLabelType(root.getString("labelType"));
        banner.setBannerID(root.getString("bannerID"));
        banner.setMrgsId(root.getString("mrgs_id"));
        banner.setTitle(root.getString("title"));
        banner.setDescription(root.getString("description"));
        banner.setIcon(root.getString("icon"));
        banner.setIconHd(root.getString("icon_hd"));
        banner.setBubbleId(root.getString("bubble_id"));
        banner.setUrlScheme(root.getString("urlscheme"));
        banner.setBundleId(root.getString("bundle_id"));
        banner.setExternId(root.getString("extern_id"));
        banner.setTrackingLink(root.getString("trackingLink"));
        banner.setMain(root.getBoolean("Main"));
        banner.setmNeedHighlight(root.getBoolean("ItemHighlight"));
        banner.setmIsBanner(root.getBoolean("Banner"));
        banner.setmRequireWiFi(root.getBoolean("RequireWifi"));
        banner.setIcon(root.getString("icon"));
        banner.setIconHd(root.getString("icon_hd"));
        banner.setBubbleId(root.getString("bubble_id"));
        // Read as text and compared to "true", unlike the boolean flags above, so any other text,
        // including a differently cased one, gives false.
        banner.setNeedHighlightCategory(root.getString("RequireCategoryHighlight").equals("true"));

        // Each statistic entry needs url and type; only the first "click" and the first
        // "playbackStarted" entries are used, and a missing type leaves that URL unset.
        JSONArray jsonStatistics = root.getJSONArray("statistics");
        List<Statistic2> statistics = new ArrayList<Statistic2>();
        for (int i = 0; i < jsonStatistics.length(); i++) {
            JSONObject jsonStatistic = jsonStatistics.getJSONObject(i);
            statistics.add(parseStatistic(jsonStatistic));
        }
        Statistic2 statisticOnClick = findStatistic(statistics, "click");
        if (statisticOnClick != null) {
            banner.setStatisticOnClick(statisticOnClick.url);
        }
        Statistic2 statisticOnPlaybackStarted = findStatistic(statistics, "playbackStarted");
        if (statisticOnPlaybackStarted != null) {
            banner.setStatisticOnPlaybackStarted(statisticOnPlaybackStarted.url);
        }
        return banner;
    }

    private static Statistic2 parseStatistic(JSONObject root) throws JSONException {
        return new Statistic2(root.getString("url"), root.getString("type"));
    }

    private static Statistic2 findStatistic(List<Statistic2> statistics, String type) {
        for (Statistic2 statistic : statistics) {
            if (statistic.type.equals(type)) {
                return statistic;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @LogConfig(logLevel = Level.V, logTag = "SectionsComparator")
    private static class SectionsComparator implements Comparator {

        private static final Log log = Log.getLog(SectionsComparator.class);

        @Override
        public int compare(Object lhso, Object rhso) {
            return compareIndexes((Integer) lhso, (Integer) rhso);
        }

        public int compareIndexes(Integer lhs, Integer rhs) {
            if (lhs < rhs) {
                return -1;
            } else if (lhs == rhs) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    @LogConfig(logLevel = Level.V, logTag = "IconStatus")
    private static class IconStatus {

        private static final Log log = Log.getLog(IconStatus.class);

        private String value;
        private String icon;
        private String iconHd;
    }

    @LogConfig(logLevel = Level.V, logTag = "Statistic")
    private static class Statistic2 {

        private static final Log log = Log.getLog(Statistic2.class);

        private String url;
        private String type;

        public Statistic2(String url, String type) {
            this.url = url;
            this.type = type;
        }
    }
}
