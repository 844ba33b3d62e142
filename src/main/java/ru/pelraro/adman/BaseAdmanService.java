/*
 * Background intent service that keeps a local cache of ad sections and a queue of statistic
 * links, and turns UI events into work. Static helpers build intents scoped to this package for
 * banner shows, banner clicks, section loads, main-icon resets and install tracking, then start
 * the service; onHandleIntent dispatches on the action. Shows and clicks first store a Statistic
 * row, and the show, click, load and no-action paths then flush the queue when a network is
 * available. The flush deletes rows that were sent, expired or exhausted and counts failed
 * attempts. Subclasses supply the database helper, download throttling, load-time saving and the
 * slot.
 */
package ru.pelraro.adman;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.cache.DatabaseHelper;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.Statistic;
import ru.pelraro.adman.json.JsonParser;
import ru.pelraro.adman.json.FormatConverter;
import ru.pelraro.adman.network.BaseRequest;
import ru.pelraro.adman.network.OnClickRedirectRequest;
import ru.pelraro.adman.network.SectionsRequest;
import ru.pelraro.adman.network.StatisticRequest;
import ru.pelraro.android.mytracker.campaign.CampaignService;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseAdmanService")
public abstract class BaseAdmanService extends CampaignService {
    private static final Log log = Log.getLog(BaseAdmanService.class);

    public static final String ACTION_LOAD_SECTIONS_FROM_SERVER = "ru.pelraro.adman.LOAD_SECTIONS_FROM_SERVER";
    public static final String ACTION_MAIN_ICON_ON_CLICK = "ru.pelraro.adman.MAIN_ICON_ON_CLICK";
    public static final String ACTION_TRACK_INSTALL = "ru.pelraro.adman.TRACK_INSTALL";

    private static final String PROCESS_CLICK_EXTRA = "process_click";

    public static final String BANNER_EXTRA = "banner";
    private static final String BANNER_ON_SHOW_ACTION = "ru.pelraro.adman.BANNER_ON_SHOW";
    private static final String BANNER_ON_CLICK_ACTION = "ru.pelraro.adman.BANNER_ON_CLICK";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is well inside int range, so the int
     * multiplication does not overflow.
     */
    private static final long STATISTIC_LIFETIME = 1000 * 60 * 60 * 24; //24 hour

    /**
     * 3,600,000 ms; subclasses compare the time since the last load against it.
     */
    public static final long UPDATE_SECTIONS_INTERVAL = 1000 * 60 * 60 ; //1 hour

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is treated like a missing action and goes to the load-and-flush branch.
        String action = intent == null ? null : intent.getAction();
        log.d("intent = " + intent + ", action = " + action);
        if (action != null) {
            switch (action) {
                case ACTION_TRACK_INSTALL:
                    // Install tracking is handed unchanged to the parent campaign service.
                    super.onHandleIntent(intent);
                    break;
                case BANNER_ON_SHOW_ACTION:
                    // Expects extras to be present, as sendBannerShow always provides; an intent
                    // without extras would throw NullPointerException here.
                    Banner banner = (Banner) intent.getExtras().getSerializable(BANNER_EXTRA);
                    if (banner != null) {
                        sendPlaybackStartedStatistic(banner);
                        sendStatisticsToServer();
                    }
                    break;
                case BANNER_ON_CLICK_ACTION:
                    Banner clickedBanner = (Banner) intent.getExtras().getSerializable(BANNER_EXTRA);
                    if (clickedBanner != null) {
                        // The flag is set only when the banner's app has no launch intent, so the
                        // tracking redirect is followed only then; the click is recorded in both
                        // cases.
                        if (intent.getBooleanExtra(PROCESS_CLICK_EXTRA, false)) {
                            handleBannerClick(clickedBanner);
                        }
                        saveBannerClick(clickedBanner);
                        sendStatisticsToServer();
                    }
                    break;
                case ACTION_LOAD_SECTIONS_FROM_SERVER:
                    downloadSectionsIfNeeded();
                    sendStatisticsToServer();
                    break;
                case ACTION_MAIN_ICON_ON_CLICK:
                    // Only clears main flags in the database; there is no network flush on this
                    // path.
                    resetMainBanners();
                    break;

            }
        } else {
            downloadSectionsIfNeeded();
            sendStatisticsToServer();
        }
    }

    private void downloadSectionsIfNeeded() {
        boolean needDownloadFromServer = isDownloadNeeded();
        log.d("needDownloadFromServer = " + needDownloadFromServer);
        if (needDownloadFromServer) {
            // The throttle hook runs first, and the load happens only when both it and the
            // connectivity check pass.
            if(isNetworkAvailable(this)) {
                loadSectionsFromServer();
            }
        }
    }

    private void sendPlaybackStartedStatistic(Banner banner) {
        if (!TextUtils.isEmpty(banner.getStatisticOnPlaybackStarted())) {
            sendStatistic(banner.getStatisticOnPlaybackStarted());
        }
    }

    private void sendStatistic(String statisticLink) {
        // Only queues the link as a database row; sendStatisticsToServer delivers it later.
        Statistic statistic = new Statistic(statisticLink);
        getDatabaseHelper().saveStatistic(statistic);
    }


    private void sendStatisticsToServer() {
        if(isNetworkAvailable(this)) {
            // When offline, the method does nothing and the queue stays intact for a later flush.
            List<Statistic> statistics = getDatabaseHelper().getStatistics();
            log.d("sendStatisticsOnServer statistics size = " + statistics.size());
            for (Statistic statistic : statistics) {
                // expired or exhausted entries are dropped without sending
                boolean sent = !shouldSendStatistic(statistic) || sendStatisticOnServer(statistic);
                if (sent) {
                    getDatabaseHelper().deleteStatistic(statistic);
                } else {
                    // The row is saved again with a higher count; after three failures
                    // shouldSendStatistic returns false and the next flush deletes the row unsent.
                    statistic.incrementAttemptCount();
                    getDatabaseHelper().saveStatistic(statistic);
                }
            }
        }
    }

    private static boolean sendStatisticOnServer(Statistic statistic) {
        try {
            StatisticRequest request = new StatisticRequest(statistic.getUrl());
            BaseRequest.Response response = request.execute();
            // Only 200 and 204 count as delivered; any other status or an IOException returns
            // false, so the row is kept for a retry.
            if (isResponseOk(response)) {
                return true;
            }
        } catch (IOException e) {
            log.e("sendStatisticOnServer error", e);
        }
        return false;
    }

    private static boolean isResponseOk(BaseRequest.Response response) {
        return response.getStatusCode() == 200 || response.getStatusCode() == 204;
    }

    protected boolean shouldSendStatistic(Statistic statistic) {
        long currentTime = System.currentTimeMillis();
        long lifeTime = currentTime - statistic.getCreatedTime();
        // Example: a row created 2 hours ago with 1 attempt passes, because 1 < 3 and 7,200,000
        // lies between 0 and 86,400,000. Three attempts, or a lifetime of zero or less (a creation
        // time at or after now), make the result false.
        return statistic.getAttemptCount() < 3 && lifeTime > 0 && lifeTime < STATISTIC_LIFETIME;
    }

    private void loadSectionsFromServer() {
        log.d("loadSectionsFromServer");
        try {
            // Building the URL inside the try block means exceptions from the subclass's account
            // lookup are caught here.
            SectionsRequest request = new SectionsRequest(createUrlBuilder(), this);
            BaseRequest.Response response = request.execute();
            if (response.getStatusCode() == 200) {
                response.getBody();

                // The body is unwrapped by the converter before JSON parsing; malformed JSON ends
                // in the JSONException handler with nothing saved.
                String json = FormatConverter.extractBannersJson(response.getBody());
                List<Section> sections = JsonParser.parseSections(new JSONObject(json));
                // Walking backwards means each removal shifts only indices that were already
                // visited. Sections with neither regular nor all-applications banners are dropped.
                for (int i = sections.size() - 1; i >= 0; i--) {
                    if (sections.get(i).getBanners().size() == 0 &&
                        sections.get(i).getAllApplicationsBanners().size() == 0) {
                        sections.remove(i);
                    }
                }
                // The load time is saved only after the sections are stored, so a non-200 status
                // or a parse error leaves the old time and allows a retry.
                getDatabaseHelper().updateSections(sections);
                saveLoadingTime();
                log.d("loadSectionsFromServer " + sections.size() + " sections loaded");
            }
        } catch (IOException | JSONException | SecurityException e) {
            log.e("loadSectionsFromServer error", e);
        }
        log.d(" finish loadSectionsFromServer");
    }

    /**
     * Clears the main flag on every banner that has it and writes back only the changed banners in
     * one update; if none are flagged, an empty array is passed.
     */
    private void resetMainBanners() {
        List<Section> sections = getDatabaseHelper().getSections();
        List<Banner> banners = new ArrayList<>();
        for (Section section : sections) {
            List<Banner> sectionBanners = section.getBanners();
            for (Banner banner : sectionBanners) {
                if (banner.isMain()) {
                    banner.setMain(false);
                    banners.add(banner);
                }
            }
        }
        getDatabaseHelper().updateBanners(banners.toArray(new Banner[banners.size()]));
    }

    private void handleBannerClick(Banner banner) {
        try {
            OnClickRedirectRequest request = new OnClickRedirectRequest(banner.getTrackingLink());
            BaseRequest.Response response = request.execute();
            // A 200 body is used as the target URL and opened with a view intent; any other status
            // opens nothing.
            if (response.getStatusCode() == 200) {
                Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getBody()));
                // NEW_TASK is required to start an activity from a service context.
                openBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(this, openBrowserIntent);
            }
        } catch (IOException e) {
            log.e("handleBannerClick error", e);
        }
    }

    private void saveBannerClick(Banner banner) {
        // Clearing the highlight is persisted before the click statistic, if any, is queued.
        banner.setmNeedHighlight(false);
        getDatabaseHelper().updateBanners(new Banner[] {banner});
        if (!TextUtils.isEmpty(banner.getStatisticOnClick())) {
            sendStatistic(banner.getStatisticOnClick());
        }
    }

    /**
     * Default URL builder; subclasses may override it with their own host and query parameters.
     */
    protected Uri.Builder createUrlBuilder() {
        return new Uri.Builder()
                .scheme("https")
                .encodedAuthority("ad.pelraro.ru")
                .appendPath("mobile")
                .appendPath(getSlot());
    }

    public static void sendBannerClick(Context context, Banner banner) {
        if (banner == null) {
            throw new IllegalArgumentException("banner == null");
        }
        Intent intent = new Intent();
        intent.setAction(BANNER_ON_CLICK_ACTION);
        intent.putExtra(BANNER_EXTRA, banner);
        // Setting the package keeps the intent inside this app's own components.
        intent.setPackage(context.getPackageName());

        // If the banner's app is installed, it is launched directly and the service only records
        // the click. Otherwise the flag tells the service to follow the tracking redirect.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(banner.getBundleId());
        if (launchIntent == null) {
            intent.putExtra(PROCESS_CLICK_EXTRA, true);
        } else {
            startActivitySafely(context, launchIntent);
        }
        context.startService(intent);
    }

    public static void startActivitySafely(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Checking for a matching activity avoids ActivityNotFoundException; when there is none,
        // the intent is only logged and dropped.
        if (packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            log.e("cant find activity");
        } else {
            context.startActivity(intent);
        }
    }

    public static void sendMainIconClick(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_MAIN_ICON_ON_CLICK);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void sendBannerShow(Context context, Banner banner) {
        if (banner == null) {
            throw new IllegalArgumentException("banner == null");
        }
        Intent intent = new Intent();
        intent.setAction(BANNER_ON_SHOW_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(BANNER_EXTRA, banner);
        context.startService(intent);
    }

    public static void requestSectionsLoad(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOAD_SECTIONS_FROM_SERVER);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void sendTrackInstall(Context context, String referrer) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TRACK_INSTALL);
        // The referrer extra is added only when a referrer is given.
        if(referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean networkAvailable = false;

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Connecting also counts as available, so requests can still fail; their callers
                // catch IOException.
                networkAvailable = activeNetwork.isConnectedOrConnecting();
            }
        }
        return networkAvailable;
    }

    /**
     * Hooks each concrete service must provide: the database helper, the download throttle,
     * recording of a successful load, and the ad slot used in URLs.
     */
    protected abstract DatabaseHelper getDatabaseHelper();
    protected abstract boolean isDownloadNeeded();
    protected abstract void saveLoadingTime();
    protected abstract String getSlot();
}
