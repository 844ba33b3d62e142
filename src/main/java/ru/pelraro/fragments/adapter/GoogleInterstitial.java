/*
 * Wraps a Google Mobile Ads interstitial for one placement, taking the ad unit id from the
 * placement's current value. Loads start in requestAd, and load results reach the parent fragment
 * through the inner listener only while the ad has not been shown. Closing the ad dismisses it.
 * Showing the ad, opening it and a failed load each log an analytics event with the ad location
 * and source, unless the source is excluded or the context is a NullContextWrapper.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.InterstitialBase;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GoogleInterstitial")
public class GoogleInterstitial extends InterstitialBase {

    /**
     * Created once per instance, and its listener is cleared on dismissal.
     */
    private final InterstitialAd interstitialAd;

    public GoogleInterstitial(Context context, Interstitial interstitial, MailboxListFragment parent) {
        super(context, interstitial, parent);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(GoogleBannerBinder.getPlacementId(interstitial.getCurrent()));
        interstitialAd.setAdListener(new AdStateListener());
    }

    @Override
    public void requestAd() {
        // The guard skips a new load while one is in flight or an ad is already waiting, so
        // repeated calls start at most one load.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder()
                    .addTestDevice("BF2961DBABAEACED629FA55550F9EBBC")
                    .build());
        }
    }

    @Override
    @Analytics
    public void showAd() {
        // If no ad is loaded nothing is shown, yet the view event below is still logged.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        InterstitialBase.InterstitialAnalytics analytics = new InterstitialBase.InterstitialAnalytics();
        params.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        // An excluded ad source suppresses the log event but not the show.
        boolean skip = analytics.isAdSourceExcluded();
        params.put("adSource", String.valueOf("GOOGLE"));
        if (!((skip || context instanceof NullContextWrapper))) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_View", params);
        }
    }

    @Override
    protected void notifyDismissed() {
        super.notifyDismissed();
        // Detaching the listener after dismissal stops later callbacks from reaching this
        // instance.
        interstitialAd.setAdListener(null);
    }

    private class AdStateListener extends AdListener {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Closing goes through notifyDismissed, which also detaches this listener.
            notifyDismissed();
        }

        @Analytics
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            MailboxListFragment listener = getListener();
            // Once the ad has been shown, the fragment is no longer told about load results.
            if (listener != null && !isShown()) {
                listener.onInterstitialFailed();
            }
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            InterstitialBase.InterstitialAnalytics analytics = new InterstitialBase.InterstitialAnalytics();
            params.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
            boolean skip = analytics.isAdSourceExcluded();
            params.put("adSource", String.valueOf("GOOGLE"));
            // The SDK's numeric error code is logged as text.
            params.put("errorReason", String.valueOf(i));
            if (!(skip || context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_Error", params);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Analytics
        @Override
        public void onAdOpened() {
            // Opening the ad is logged as a click action event, under the same skip rules as the
            // view event.
            super.onAdOpened();
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            InterstitialBase.InterstitialAnalytics analytics = new InterstitialBase.InterstitialAnalytics();
            params.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
            boolean skip = analytics.isAdSourceExcluded();
            params.put("adSource", String.valueOf("GOOGLE"));
            if (!((skip || context instanceof NullContextWrapper))) {
                AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_Click_Action", params);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            MailboxListFragment listener = getListener();
            // Same shown guard as the failure path.
            if (listener != null && !isShown()) {
                listener.onInterstitialLoaded();
            }
        }
    }
}
