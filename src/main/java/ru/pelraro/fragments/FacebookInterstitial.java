/*
 * Wraps an interstitial ad from the Facebook ads library behind the AdController calls that
 * InterstitialBase declares. The constructor builds the ad object with a placement id that
 * FacebookBannerBinder resolves from the interstitial's current entry. requestAd, showAd and
 * dispose delegate to that object. The library callbacks report load, failure, dismissal and click
 * to the optional MailboxListFragment only while isShown() is false. Display, error and click are
 * also logged as analytics events tagged with the interstitial's location and source "FACEBOOK".
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.adapter.FacebookBannerBinder;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FacebookInterstitial")
public class FacebookInterstitial extends InterstitialBase implements com.facebook.ads.g, com.facebook.ads.i {

    private final com.facebook.ads.h bannerAd;

    public FacebookInterstitial(Context context, Interstitial interstitial, @Nullable MailboxListFragment listener) {
        super(context, interstitial, listener);
        // Runs in every constructor call, before the ad object is created.
        com.facebook.ads.e.a("533e638bc83ea12ba9e90cf306326d9d");
        bannerAd =
                new com.facebook.ads.h(getContext(), FacebookBannerBinder.resolvePlacementId(getContext(), getInterstitial().getCurrent()));
        bannerAd.a(this);
    }

    @Override
    public void requestAd() {
        bannerAd.b();
    }

    @Override
    public void showAd() {
        bannerAd.d();
    }

    @Override
    public void dispose() {
        // The ad object is touched only if isShown() is already true. super.dispose() then sets
        // shown. So the first dispose of a never-shown ad only marks it shown, and a second
        // dispose reaches the ad object.
        if (isShown()) {
            bannerAd.a();
            bannerAd.a(null);
        }
        super.dispose();
    }

    @Analytics
    @Override
    public void onInterstitialDisplayed(com.facebook.ads.a ad) {
        Context context = getContext();
        Map<String, String> eventData = new LinkedHashMap<>();
        InterstitialAnalytics analytics = new InterstitialAnalytics();
        eventData.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        // InterstitialAnalytics.isAdSourceExcluded always returns false. The event is therefore
        // skipped only when the context is a NullContextWrapper.
        boolean failureReportDisabled = analytics.isAdSourceExcluded();
        eventData.put("adSource", String.valueOf("FACEBOOK"));
        if (!(context instanceof NullContextWrapper) && !failureReportDisabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_View", eventData);
        }
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.a ad) {
        notifyDismissed();
    }

    @Analytics
    @Override
    public void onError(com.facebook.ads.a ad, com.facebook.ads.c error) {
        MailboxListFragment listener = getListener();
        // Forwards failure only while not yet disposed, so a disposed wrapper stops calling back
        // into the list.
        if (listener != null && !isShown()) {
            listener.onInterstitialFailed();
        }

        Context context = getContext();
        Map<String, String> eventData = new LinkedHashMap<>();
        InterstitialAnalytics analytics = new InterstitialAnalytics();
        eventData.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        boolean failureReportDisabled = analytics.isAdSourceExcluded();
        eventData.put("adSource", String.valueOf("FACEBOOK"));
        // The error reason is the string form of a value taken from the library's error object.
        // String.valueOf turns a null into "null" rather than throwing.
        eventData.put("errorReason", String.valueOf(error.a()));
        if (!(context instanceof NullContextWrapper) && !failureReportDisabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_Error", eventData);
        }
    }

    @Override
    public void onAdLoaded(com.facebook.ads.a ad) {
        MailboxListFragment listener = getListener();
        // Tells the list the ad is ready only before dispose has set shown.
        if (listener != null && !isShown()) {
            listener.onInterstitialLoaded();
        }
    }

    @Analytics
    @Override
    public void onAdClicked(com.facebook.ads.a ad) {
        ad.a();
        // A click is reported to the listener as a close, the same as a dismissal. The click event
        // is logged afterwards.
        notifyDismissed();

        Context context = getContext();
        Map<String, String> eventData = new LinkedHashMap<>();
        InterstitialAnalytics analytics = new InterstitialAnalytics();
        eventData.put("adLocation", String.valueOf(analytics.getLocationName(getInterstitial())));
        boolean failureReportDisabled = analytics.isAdSourceExcluded();
        eventData.put("adSource", String.valueOf("FACEBOOK"));
        if (!(context instanceof NullContextWrapper) && !failureReportDisabled) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Interstitial_Click_Action", eventData);
        }
    }

    /**
     * Library callback with no work to do here.
     */
    @Override
    public void a(com.facebook.ads.a ad) {

    }
}
