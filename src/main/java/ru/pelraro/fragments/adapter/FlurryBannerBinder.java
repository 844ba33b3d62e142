/*
 * Fills a banner slot with a native ad from the Flurry SDK. Binding a slot shows an ad that is
 * already ready, or starts a load through the base class if no error was recorded and no timeout
 * hit, or else reports a loading error. Each fetch replaces the native ad object; onFetched binds
 * the result, and onError records the error type and refetches up to three times before telling
 * the AdLoadListener. Request, receive and error events go to analytics unless the context is a
 * NullContextWrapper.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewType;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FlurryBannerBinder")
public class FlurryBannerBinder extends ExternalProviderBannerBinder implements FlurryAdNativeListener {

    /**
     * Initialized after the superclass constructor returns, so getAppContext and getBanner are
     * available here.
     */
    private FlurryAdNative nativeAd = createNativeAd();
    private int retryCount;
    private FlurryAdErrorType errorType;

    protected FlurryBannerBinder(Context context, AdvertisingBanner advertisingBanner,
                                 Advertising.Location location, AdLoadListener adListener) {
        super(context, advertisingBanner, location, adListener);
    }

    private FlurryAdNative createNativeAd() {
        FlurryAdNative adNative = new FlurryAdNative(getAppContext(), getPlacementId2());
        adNative.setListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // A debug preference switches requests to Flurry test ads.
        if (prefs.getBoolean("use_usa_location_secret_key", false)) {
            FlurryAdTargeting targeting = new FlurryAdTargeting();
            targeting.setEnableTestAds(true);
            adNative.setTargeting(targeting);
        }
        return adNative;
    }

    @Override
    public <T extends BannerViewHolder> void bindAd(BannerViewType<T> holder, T view) {
        super.bindAd(holder, view);
        // Once errorType is set, canRequestAd stays false, so later binds of an ad that is not
        // ready report "loading".
        if (isAdReady()) {
            bindAd();
        } else if (canRequestAd() && !isTimedOut()) {
            bindLoadedAd();
        } else {
            reportError("loading");
        }
    }

    @Analytics
    private <T extends BannerViewHolder> void bindAd() {
        // Binds only when a slot is present and no timeout has hit, but the receive event is
        // logged either way; missing assets come through as null.
        if (onAdFailed() != null && onAdLoaded2() != null && !isTimedOut()) {
            moveViewTo(onAdLoaded2(), onAdLoaded2().itemRoot);
            onAdFailed().hideLoading(onAdLoaded2());
            // Cancels the load timeout now that content is shown.
            scheduleRefresh();
            onAdLoaded2().itemView.setOnClickListener(null);
            onAdLoaded2().contentView.setEnabled(isEnabled());
            onAdLoaded2().itemView.setEnabled(isEnabled());
            String headline = getAssetValue(nativeAd, "headline");
            String op = getAssetValue(nativeAd, "summary");
            String action = getAssetValue(nativeAd, "callToAction");
            String url = getAssetValue(nativeAd, "secHqImage");
            onAdFailed().bindContent(onAdLoaded2(), headline, op, action, getCtaColor(), getCtaBorderColor(),
                    isCtaVisible(), getBorderBackgroundRes(), url, getButtonBackgroundRes(), getAdvertisingStringRes());
            // Registers the content view with the SDK for impression and click tracking;
            // detachHolder removes it.
            nativeAd.setTrackingView(onAdLoaded2().contentView);
        }
        Context context = getAppContext();
        Map<String, String> eventParams = new LinkedHashMap<String, String>();
        eventParams.put("status", String.valueOf("ok"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Flu_Receive_Event", eventParams);
        }
    }

    private static String getAssetValue(FlurryAdNative nativeAd, String name) {
        FlurryAdNativeAsset asset = nativeAd.getAsset(name);
        return asset == null ? null : asset.getValue();
    }

    @Override
    public <T extends BannerViewHolder> void detachHolder(T view) {
        // Tracking is removed before the base class forgets the slot.
        nativeAd.removeTrackingView();
        super.detachHolder(view);
    }

    @Analytics
    @Override
    protected void fetchAd() {
        // Each load starts with a fresh native ad that replaces the old instance; a ready ad is
        // kept and nothing is fetched.
        if (!isAdReady()) {
            nativeAd = createNativeAd();
            nativeAd.fetchAd();
        }
        Context context = getAppContext();
        Map<String,String> eventParams = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Flu_Request_Event", eventParams);
        }
    }

    @Override
    void createConfigObserver() {
        if (canRequestAd() && !isAdReady()) {
            requestAd();
        }
    }

    @Override
    protected boolean isAdReady() {
        return nativeAd.isReady();
    }

    protected boolean canRequestAd() {
        // False after any recorded error, since nothing here clears errorType.
        return !isAdReady() && errorType == null;
    }

    @Override
    public void onFetched(FlurryAdNative adNative) {
        // Adopts the SDK's instance and binds it only when it is ready.
        if (isAdReady()) {
            nativeAd = adNative;
            bindAd();
        }
    }

    @Override
    public void onShowFullscreen(FlurryAdNative adNative) {
    }

    @Override
    public void onCloseFullscreen(FlurryAdNative adNative) {
    }

    @Override
    public void onAppExit(FlurryAdNative adNative) {
    }

    @Override
    public void onClicked(FlurryAdNative adNative) {
    }

    @Override
    public void onImpressionLogged(FlurryAdNative adNative) {
    }

    @Override
    public void onExpanded(FlurryAdNative adNative) {
    }

    @Override
    public void onCollapsed(FlurryAdNative adNative) {
    }

    @Analytics
    @Override
    public void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int i) {
        // The error is recorded before retrying, which also blocks requests from later binds.
        this.errorType = adErrorType;
        retryFetch();
        Context context = getAppContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("status", String.valueOf("error"));
        eventParams.put("error_msg", String.valueOf(adErrorType));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Flu_Receive_Event", eventParams);
        }
    }

    private void retryFetch() {
        // The counter is raised before the check, so errors 1 to 3 call fetchAd directly, past
        // requestAd's once-only guard, and the fourth notifies the listener unless timed out. If
        // the ad is already ready, the count is not raised and the listener is notified.
        if (!isAdReady() && ++retryCount < 4) {
            fetchAd();
        } else {
            AdLoadListener adListener = getAdListener();
            if (adListener != null && !isTimedOut()) {
                adListener.onAdFailed();
            }
        }
    }

    private String getPlacementId2() {
        String placementId = getBanner().getCurrentProvider().getPlacementId();
        // A null or empty placement id falls back to a fixed placeholder id.
        return TextUtils.isEmpty(placementId) ? "FLURRY_AD_SPACE_PLACEHOLDER" : placementId;
    }

    @Override
    public String getProviderName() {
        StringBuilder builder = new StringBuilder();
        builder.append("mNativeAd{");
        builder.append("headline=").append(getAssetValue(nativeAd, "headline"));
        builder.append(", summary=").append(getAssetValue(nativeAd, "summary"));
        builder.append(", source=").append(getAssetValue(nativeAd, "source"));
        builder.append(", secHqBrandingLogo=").append(getAssetValue(nativeAd, "secHqBrandingLogo"));
        builder.append(", secHqImage=").append(getAssetValue(nativeAd, "secHqImage"));
        builder.append(", videoUrl=").append(getAssetValue(nativeAd, "videoUrl"));
        builder.append(", callToAction=").append(getAssetValue(nativeAd, "callToAction"));
        builder.append(", secHqImage=").append(getAssetValue(nativeAd, "secHqImage"));
        builder.append(", secImage=").append(getAssetValue(nativeAd, "secImage"));
        builder.append(", secOrigImg=").append(getAssetValue(nativeAd, "secOrigImg"));
        builder.append(", secBrandingLogo=").append(getAssetValue(nativeAd, "secBrandingLogo"));
        builder.append(", secHqBrandingLogo=").append(getAssetValue(nativeAd, "secHqBrandingLogo"));
        builder.append(", downArrowImage=").append(getAssetValue(nativeAd, "downArrowImage"));
        builder.append(", upArrowImage=").append(getAssetValue(nativeAd, "upArrowImage"));
        builder.append('}');
        return builder.toString();
    }
}
