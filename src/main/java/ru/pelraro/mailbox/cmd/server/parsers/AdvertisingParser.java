/*
 * Parses an advertising JSON response into either a BannersContent or an Interstitial, chosen by
 * its "type" field, and links every parsed child back to its parent. Banners get failure-tracking
 * URLs, a list of banners each with its own statistics and providers, and display settings.
 * Interstitials get a timeout, providers and statistics. AdsProviderParser and AdsStatisticParser
 * build the provider and statistic objects, which are then given a back-reference to the banner or
 * interstitial that owns them.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AdvertisingParser")
public class AdvertisingParser extends JsonParser {

    @Override
    public Object parse(JSONObject root) throws JSONException {
        return parseContent(root);
    }

    public AdvertisingContent parseContent(JSONObject root) throws JSONException {
        // An unknown type string makes valueOf throw IllegalArgumentException, which is not caught
        // here. Any enum value other than BANNERS or INTERSTITIAL reaches the default branch and a
        // JSONException.
        Advertising.Type adType = Advertising.Type.valueOf(root.getString("type").toUpperCase());
        AdvertisingContent advertising = null;
        switch (adType) {
            case BANNERS:
                // A JSONException from the content or the location is swallowed, so such a
                // response returns null instead of throwing. An unknown location name still throws
                // IllegalArgumentException.
                try {
                    BannersContent banners = parseBanners(root.getJSONObject("content"));
                    banners.setLocation(Advertising.Location.valueOf(root.getString("location").toUpperCase()));
                    advertising = banners;
                } catch (JSONException ignored) {
                }
                break;
            case INTERSTITIAL:
                try {
                    Interstitial interstitial = parseInterstitial(root.getJSONObject("content"));
                    interstitial.setLocation(Advertising.Location.valueOf(root.getString("location").toUpperCase()));
                    advertising = interstitial;
                } catch (JSONException ignored) {
                }
                break;
            default:
                throw new JSONException("Unknown type " + adType);
        }
        return advertising;
    }

    private Interstitial parseInterstitial(JSONObject content) throws JSONException {
        Interstitial interstitial = new Interstitial();
        // The timeout comes from an optional "settings" object and is 0 when that object or its
        // "timeout" is absent. "adSource" is required and "statistics" is optional.
        interstitial.setTimeout(parseInterstitialTimeout(content));
        interstitial.setProviders(parseProviders(content.getJSONArray("adSource"), interstitial));
        interstitial.setStatistics(content.has("statistics") ? parseInterstitialStatistics(interstitial, content.getJSONArray("statistics")) : new ArrayList<AdsStatistic>());
        return interstitial;
    }

    private long parseInterstitialTimeout(JSONObject content) {
        JSONObject settings = content.optJSONObject("settings");
        return settings != null ? settings.optLong("timeout", 0L) : 0L;
    }

    @NonNull
    private Collection<AdsProvider> parseProviders(JSONArray providersJson, Interstitial interstitial) throws JSONException {
        // The collection returned by the provider parser is the one being mutated, so the caller
        // receives providers that already point to this interstitial.
        Collection<AdsProvider> providers = parseProviderArray(providersJson);
        for (AdsProvider provider : providers) {
            provider.setInterstitial(interstitial);
        }
        return providers;
    }

    public BannersContent parseBanners(JSONObject root) throws JSONException {
        BannersContent bannersContent = new BannersContent();
        // Failure statistics are optional, but when the object is present, all three URLs inside
        // it are required.
        JSONObject statisticsObject = root.optJSONObject("statistics");
        bannersContent.setStatistics(statisticsObject != null ? parseFailureStatistics(statisticsObject) : new ArrayList<AdsStatistic>());

        JSONArray bannersJson = root.optJSONArray("banners");
        // A missing or empty banners array aborts with a JSONException, which parseContent turns
        // into a null result.
        if (bannersJson == null || bannersJson.length() == 0) throw new JSONException("empty banners array!");

        // Banners and settings both receive bannersContent itself as their owner. "settings" is
        // required, so a response without it throws after the banners have already been parsed.
        bannersContent.setAdvertisingBanners(parseBannerList(bannersContent, bannersJson));

        JSONObject settings = root.getJSONObject("settings");
        bannersContent.setAdvertisingSettings(parseSettings(bannersContent, settings));

        return bannersContent;
    }

    private List<AdvertisingBanner> parseBannerList(BannersContent bannersContent, JSONArray bannersJson) throws JSONException {
        List<AdvertisingBanner> list = new ArrayList<>();
        for (int i = 0; i < bannersJson.length(); i++) {
            AdvertisingBanner banner = parseBanner(bannersContent, bannersJson.getJSONObject(i));
            // A banner that had no "adSource", or whose providers were all skipped, is left out.
            // If every banner is dropped, the list is empty but no exception is raised.
            if (banner.getAdsProviders().size() > 0) {
                list.add(banner);
            }
        }
        return list;
    }

    /**
     * Builds exactly three statistics in a fixed order: inject, request timeout and external
     * provider error. Each one pairs a required URL key with a fixed action type, and a missing
     * key throws JSONException.
     */
    private Collection<AdsStatistic> parseFailureStatistics(JSONObject statisticsObject) throws JSONException {
        Collection<AdsStatistic> statistics = new ArrayList<>();

        String url = statisticsObject.getString("inject_fail");
        AdsStatistic statistic = new AdsStatistic();
        statistic.setActionType(AdsStatistic.ActionType.INJECT_MIN_LETTER_ERROR);
        statistic.setUrl(url);
        statistics.add(statistic);

        statistic = new AdsStatistic();
        url = statisticsObject.getString("request_timeout_fail");
        statistic.setUrl(url);
        statistic.setActionType(AdsStatistic.ActionType.REQUEST_TIMEOUT_ERROR);
        statistics.add(statistic);

        statistic = new AdsStatistic();
        url = statisticsObject.getString("external_provider_error");
        statistic.setActionType(AdsStatistic.ActionType.EXTERNAL_PROVIDER_ERROR);
        statistic.setUrl(url);
        statistics.add(statistic);

        return statistics;
    }

    private Collection<AdsStatistic> parseBannerStatistics(AdvertisingBanner banner, JSONArray statisticJson) throws JSONException {
        Collection<AdsStatistic> statistics = parseStatisticsArray(statisticJson);
        for (AdsStatistic statistic : statistics) {
            statistic.setBanner(banner);
        }
        return statistics;
    }

    private Collection<AdsStatistic> parseInterstitialStatistics(Interstitial interstitial, JSONArray statisticJson) throws JSONException {
        Collection<AdsStatistic> statistics = parseStatisticsArray(statisticJson);
        for (AdsStatistic statistic : statistics) {
            statistic.setInterstitial(interstitial);
        }
        return statistics;
    }

    private Collection<AdsStatistic> parseStatisticsArray(JSONArray statisticJson) throws JSONException {
        return new AdsStatisticParser().parseArray(statisticJson);
    }

    public AdvertisingBanner parseBanner(BannersContent content, JSONObject root) throws JSONException {
        AdvertisingBanner banner = new AdvertisingBanner();
        // "can_be_closed" is required; statistics and providers are optional and become empty
        // lists when absent.
        banner.setCanBeClosed(root.getBoolean("can_be_closed"));

        JSONArray statisticJson = root.optJSONArray("statistics");
        banner.setStatistics(statisticJson != null ? parseBannerStatistics(banner, statisticJson) : new ArrayList<AdsStatistic>());

        JSONArray jProviders = root.optJSONArray("adSource");
        banner.setAdsProviders(jProviders != null ? parseBannerProviders(banner, jProviders) : new ArrayList<AdsProvider>());
        banner.setBannersContent(content);
        return banner;
    }

    private Collection<AdsProvider> parseBannerProviders(AdvertisingBanner banner, JSONArray jProviders) throws JSONException {
        Collection<AdsProvider> providers = parseProviderArray(jProviders);
        for (AdsProvider provider : providers) {
            provider.setBanner(banner);
        }
        return providers;
    }

    private Collection<AdsProvider> parseProviderArray(JSONArray array) throws JSONException {
        // An anonymous subclass replaces parseArray so that empty JSON objects are skipped instead
        // of failing on required keys. It also drops providers whose banner type is
        // UNSUPPORTED_FORMAT. For example, an array made of an empty object, one valid provider
        // and one whose extras "type" matches no BannerType yields a one-element list.
        return new AdsProviderParser() {
            @Override
            public List<AdsProvider> parseArray(JSONArray response) throws JSONException {
                List<AdsProvider> data = new ArrayList<AdsProvider>();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jData = response.getJSONObject(i);
                    if (jData.length() > 0) {
                        AdsProvider item = parseProvider(jData);
                        if (item.getBannerType() != AdsProvider.BannerType.UNSUPPORTED_FORMAT) {
                            data.add(item);
                        }
                    }
                }
                return data;
            }
        }.parseArray(array);
    }

    private AdvertisingSettingsImpl parseSettings(BannersContent content, JSONObject settings) throws JSONException {
        AdvertisingSettingsImpl advertisingSettings = new AdvertisingSettingsImpl();

        // Every key except "allowed_folders" is required, and a missing one throws JSONException,
        // which parseContent turns into a null result.
        advertisingSettings.setFirstBannerPosition(settings.getInt("first"));
        advertisingSettings.setInterval(settings.getInt("interval"));
        advertisingSettings.setNeedBoldTitle(settings.getBoolean("bold_title"));
        advertisingSettings.setLetterInjectionMin(settings.getInt("min_letters_for_injection"));
        advertisingSettings.setAllowedFolders(parseFolders(settings, AdvertisingSettingsImpl.AllowedFolders.ALL));
        advertisingSettings.setBannerTtl(settings.getInt("banners_ttl"));
        advertisingSettings.setCloseTimeout(settings.getLong("close_duration"));
        advertisingSettings.setPrefetch(settings.getInt("prefetch_before"));
        // The JSON flag disables the feature, so its value is inverted:
        // "disable_foreground_reload": true stores false.
        advertisingSettings.setForegroundReloadEnabled(!settings.getBoolean("disable_foreground_reload"));
        // The refresh time is the device clock at parse time, not a value taken from the response.
        advertisingSettings.setLastRefresh(System.currentTimeMillis());
        advertisingSettings.setBannersContent(content);
        return advertisingSettings;
    }

    private AdvertisingSettingsImpl.AllowedFolders parseAllowedFolders(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Incorrect argument. value == null");
        }
        // Matching uses the upper-cased name. A value that names no AllowedFolders constant throws
        // IllegalArgumentException, which parseContent does not catch.
        return AdvertisingSettingsImpl.AllowedFolders.valueOf(value.toUpperCase());
    }

    private AdvertisingSettingsImpl.AllowedFolders parseFolders(JSONObject root, AdvertisingSettingsImpl.AllowedFolders defaultValue) throws JSONException {
        // A missing key gives the supplied default, which parseSettings passes as ALL.
        return root.has("allowed_folders") ? parseAllowedFolders(root.getString("allowed_folders")) : defaultValue;
    }

}
