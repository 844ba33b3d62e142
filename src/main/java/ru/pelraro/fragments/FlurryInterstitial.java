/*
 * Wraps a Flurry interstitial ad for the interstitial slot. It keeps the activity only through a
 * weak reference and builds a FlurryAdInterstitial with the current entry's placement id, using a
 * fixed fallback name when that id is empty. When a boolean preference is set, the ad also gets
 * test-ad targeting. A fetch error rebuilds the ad and fetches again, up to nine times, before
 * failure is reported. Listener callbacks are gated on isShown(), and display, click and error are
 * logged with source "FLURRY".
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FlurryInterstitial")
public class FlurryInterstitial extends InterstitialBase implements FlurryAdInterstitialListener {
    /**
     * Weak, so this wrapper does not keep the activity alive. When the reference is cleared,
     * createAd builds the ad on a new FragmentActivity instance instead.
     */
    private final WeakReference<FragmentActivity> activityRef;
    private FlurryAdInterstitial ad;
    /**
     * Counts FETCH errors for the lifetime of this object. Nothing in this class resets it.
     */
    private int retryCount;

    public FlurryInterstitial(FragmentActivity activity, Interstitial interstitial, @Nullable MailboxListFragment listener) {
        // The base class gets the application context, so preferences and analytics do not depend
        // on the activity.
        super(activity.getApplicationContext(), interstitial, listener);
        activityRef = new WeakReference<>(activity);
        ad = createAd();
    }

    private FlurryAdInterstitial createAd() {
        FragmentActivity activity = activityRef.get();
        FlurryAdInterstitial ad = new FlurryAdInterstitial(activity != null ? activity : new FragmentActivity(), getPlacementId());
        ad.setListener(this);
        // A missing preference reads as false, so targeting is attached only when the flag was
        // stored as true.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("use_usa_location_secret_key", false)) {
            FlurryAdTargeting flurryAdTargeting = new FlurryAdTargeting();
            flurryAdTargeting.setEnableTestAds(true);
            ad.setTargeting(flurryAdTargeting);
        }
        return ad;
    }

    @Override
    public void requestAd() {
        ad.fetchAd();
    }

    @Override
    public void showAd() {
        // If the ad is not ready, showAd does nothing, and no display callback follows.
        if (isAdReady()) {
            ad.displayAd();
        }
    }

    private boolean isAdReady() {
        return ad.isReady();
    }

    @Override
    public void onFetched(FlurryAdInterstitial interstitial) {
        // Keeps the instance the SDK passed back as the ad to display.
        ad = interstitial;
        MailboxListFragment listener = getListener();
        if (listener != null && !isShown()) {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onRendered(FlurryAdInterstitial interstitial) {
    }

    @Analytics
    @Override
    public void onDisplay(FlurryAdInterstitial interstitial) {
        Context context = getContext();
        Map<String, String> eventData = new LinkedHashMap<>();
        InterstitialAnalytics analytics = new InterstitialAnalytics();
        eventData.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        boolean failureReportDisabled = analytics.isAdSourceExcluded();
        eventData.put("adSource", String.valueOf("FLURRY"));
        if (!(context instanceof NullContextWrapper) && !failureReportDisabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_View", eventData);
        }
    }

    @Override
    public void onClose(FlurryAdInterstitial interstitial) {
        MailboxListFragment listener = getListener();
        if (listener != null && !isShown()) {
            listener.onInterstitialClosed();
            // The close notice and destroy() both run only when a listener exists and the wrapper
            // is not yet shown.
            ad.destroy();
        }
    }

    @Override
    public void onAppExit(FlurryAdInterstitial interstitial) {

    }

    @Analytics
    @Override
    public void onClicked(FlurryAdInterstitial interstitial) {
        MailboxListFragment listener = getListener();
        if (listener != null && !isShown()) {
            // A click is reported to the list as a close.
            listener.onInterstitialClosed();
        }

        Context context = getContext();
        Map<String, String> eventData = new LinkedHashMap<>();
        InterstitialAnalytics analytics = new InterstitialAnalytics();
        eventData.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        boolean failureReportDisabled = analytics.isAdSourceExcluded();
        eventData.put("adSource", String.valueOf("FLURRY"));
        if (!(context instanceof NullContextWrapper) && !failureReportDisabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_Click_Action", eventData);
        }
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial interstitial) {

    }

    @Analytics
    @Override
    public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType type, int i) {
        // Only FETCH errors increment the counter, because && short-circuits. For example, the
        // first nine fetch errors make retryCount 1 to 9 and each one retries. The tenth reaches
        // 10, fails the test and reports failure. Any other error type reports failure at once.
        if (type == FlurryAdErrorType.FETCH && ++retryCount < 10) {
            // Retries on a newly built ad, which also picks up the activity again if it is still
            // alive.
            ad = createAd();
            ad.fetchAd();
        } else {
            MailboxListFragment listener = getListener();
            if (listener != null && !isShown()) {
                listener.onInterstitialFailed();
            }
        }

        Context context = getContext();
        Map<String, String> eventData = new LinkedHashMap<>();
        InterstitialAnalytics analytics = new InterstitialAnalytics();
        eventData.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        boolean failureReportDisabled = analytics.isAdSourceExcluded();
        eventData.put("adSource", String.valueOf("FLURRY"));
        eventData.put("errorReason", String.valueOf(type));
        if (!(context instanceof NullContextWrapper) && !failureReportDisabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_Error", eventData);
        }
    }

    private String getPlacementId() {
        String placementId = getInterstitial().getCurrent().getPlacementId();
        // TextUtils.isEmpty treats null and "" alike, and both get the default placement name.
        return TextUtils.isEmpty(placementId) ? "Android - myMail App Start" : placementId;
    }
}
