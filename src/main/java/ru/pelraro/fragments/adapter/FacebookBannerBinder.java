/*
 * Shows a Facebook native ad inside a banner list row. fetchAd creates a NativeAd for the
 * placement id and registers this binder as its listener, whose onAdLoaded and onError callbacks
 * then drive the row. When a row is bound later, bindAd replays whichever outcome is already
 * known. onAdLoaded fills the row through the onAdFailed() object, registers the text and button
 * views for interaction and wires the label to open the ad's choices link. Placement ids come from
 * the provider when it has one, otherwise from the valid distributor, and resolvePlacementId
 * prefers a cached value over both.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.NativeAd;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Distributors;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewType;
import ru.pelraro.fragments.adapter.BannersAdapter.AvatarBannerViewHolder;
import ru.pelraro.mailapp.chrometabs.CustomTabsHelper;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FacebookBannerBinder")
public class FacebookBannerBinder extends ExternalProviderBannerBinder implements com.facebook.ads.AdListener {
    /**
     * Null until fetchAd runs. isNotRequested, isAdReady, attachHolder and createConfigObserver
     * test it, while several other members dereference it without a check and so assume a request
     * has already been made.
     */
    private NativeAd nativeAd;
    /**
     * Holds only the first error received, because later errors do not replace it. Once set, it
     * switches getAdvertisingStringRes back to the superclass string and lets bindAd replay
     * onError.
     */
    private com.facebook.ads.AdError error;
    /**
     * Weak, so the binder does not keep the Activity alive. The Activity may also be null from the
     * start, and LinkClickListener then falls back to the app context.
     */
    private final WeakReference<Activity> activityRef;

    public FacebookBannerBinder(Context context, @Nullable Activity activity,
                                AdvertisingBanner banner, Advertising.Location location,
                                AdLoadListener adLoadListener) {
        super(context, banner, location, adLoadListener);
        activityRef = new WeakReference<>(activity);
    }

    /**
     * After the superclass binding, takes one of three paths. If nothing has been requested yet,
     * it calls bindLoadedAd. If a request passes clearAdListener() and has not timed out, it
     * replays onAdLoaded so the new row gets the content. Otherwise a stored error replays
     * onError. When none of these applies, nothing more happens.
     */
    @Override
    public <T extends BannerViewHolder> void bindAd(BannerViewType<T> binder, T adItem) {
        super.bindAd(binder, adItem);
        if (isNotRequested()) {
            bindLoadedAd();
        } else if (clearAdListener() && !isTimedOut()) {
            onAdLoaded(nativeAd);
        } else if (hasError()) {
            onError(nativeAd, error);
        }
    }

    private boolean hasError() {
        return error != null;
    }

    /**
     * Returns the SDK's c() result unchanged. bindAd, attachHolder and isAdReady all use true as
     * the go-ahead for showing the ad. It dereferences nativeAd, so callers rule out null first.
     */
    boolean clearAdListener() {
        return nativeAd.c();
    }

    private boolean isNotRequested() {
        return nativeAd == null;
    }

    /**
     * Records the first error and sends the provider-error tracker event only for that one, so
     * replays from bindAd are counted once. reportError and the receive analytics event, by
     * contrast, run on every call. The event is skipped when getAppContext() is a
     * NullContextWrapper.
     */
    @Override
    @Analytics
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
        if (this.error == null) {
            this.error = error;
            reportProviderError();
        }
        reportError(error != null ? "loading" + error.a() : "loading");
        Context context = getAppContext();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("status", String.valueOf("error"));
        info.put("error_msg", String.valueOf(error.a()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Fb_Receive_Event", info);
        }
    }

    /**
     * Reaches the ads manager through the application object, so getAppContext() must belong to a
     * MailApplication or the cast fails.
     */
    private void reportProviderError() {
        ((MailApplication)getAppContext().getApplicationContext()).getDataManager()
                .getAdsManager().tracker(getLocation(), getProvider()).externalProviderError();
    }

    /**
     * Binding runs only while the onAdFailed() and onAdLoaded2() values exist and the request has
     * not timed out; the ok receive event is logged in every case. The row is moved into place and
     * its loading state hidden before content is bound, and a refresh is scheduled on each such
     * call.
     */
    @Override
    @Analytics
    public void onAdLoaded(com.facebook.ads.Ad ad) {
        if (onAdFailed() != null && onAdLoaded2() != null && !isTimedOut()) {
            moveViewTo(onAdLoaded2(), onAdLoaded2().itemRoot);
            onAdFailed().hideLoading(onAdLoaded2());
            scheduleRefresh();

            String title = nativeAd.e();
            String body = nativeAd.g();
            String btnTitle = nativeAd.h();
            int strokeColor = getCtaColor();
            int bgColor = getCtaBorderColor();
            String imageUrl = nativeAd.d() != null ? nativeAd.d().a() : null;

            onAdFailed().bindContent(onAdLoaded2(), title, body,
                    btnTitle, strokeColor, bgColor, isCtaVisible(), getBorderBackgroundRes(),
                    imageUrl, getButtonBackgroundRes(), getAdvertisingStringRes());

            // Install, snippet, subject and, for avatar rows, the avatar are the views passed to
            // registerViewForInteraction together with the whole item view.
            List<View> viewsToRegister = new ArrayList<>();
            viewsToRegister.add(onAdLoaded2().install);
            viewsToRegister.add(onAdLoaded2().snippet);
            viewsToRegister.add(onAdLoaded2().subject);
            if (onAdLoaded2() instanceof AvatarBannerViewHolder) {
                viewsToRegister.add(((AvatarBannerViewHolder)onAdLoaded2()).avatar);
            }
            nativeAd.registerViewForInteraction(onAdLoaded2().itemView, viewsToRegister);
            // Enabled state of both views mirrors isEnabled() on every bind.
            onAdLoaded2().contentView.setEnabled(isEnabled());
            onAdLoaded2().itemView.setEnabled(isEnabled());

            // The label gets its own click listener, which opens the choices link URL.
            onAdLoaded2().label.setOnClickListener(new LinkClickListener());
            reportBadView(onAdLoaded2(), "Facebook", getAssetNames(), getPlacementId());
        }

        Context context = getAppContext();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("status", String.valueOf("ok"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Fb_Receive_Event", info);
        }
    }

    /**
     * Runs each asset through addIfNull under a fixed label and joins the labels with commas. The
     * icon object is checked first because its URL can only be read when the object exists, so a
     * missing icon adds "adIcon" outright.
     */
    private String getAssetNames() {
        List<String> names = new ArrayList<>();
        addIfNull(names, nativeAd.e(), "title");
        addIfNull(names, nativeAd.g(), "body");
        addIfNull(names, nativeAd.h(), "btnTitle");
        if (nativeAd.d() == null) {
            names.add("adIcon");
        } else {
            addIfNull(names, nativeAd.d().a(), "iconUrl");
        }
        addIfNull(names, nativeAd.k(), "choicesLinkUrl");
        return TextUtils.join(",", names);
    }

    /**
     * Once any error has been stored, the superclass string is used; otherwise the Facebook
     * ad-choice string is used.
     */
    @Override
    protected int getAdvertisingStringRes() {
        return hasError() ? super.getAdvertisingStringRes() : R.string.fb_ad_choice;
    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {

    }

    /**
     * Re-registers the attached row's item view when an ad exists and passes clearAdListener().
     * Before fetchAd, nothing happens.
     */
    @Override
    public <T extends BannerViewHolder> void attachHolder(T item) {
        if (nativeAd != null && clearAdListener()) {
            nativeAd.registerViewForInteraction(item.itemView);
        }
    }

    /**
     * Only the holder equal to onAdLoaded2() triggers nativeAd.l(). Every detach then continues to
     * the superclass.
     */
    @Override
    public <T extends BannerViewHolder> void detachHolder(T item) {
        if (item.equals(onAdLoaded2())) {
            if (nativeAd != null) {
                nativeAd.l();
            }
        }
        super.detachHolder(item);
    }

    /**
     * Builds multi-line text of the placement id and ad fields, one "name: value" pair per line.
     * It reads nativeAd.d().a() directly, so it expects a fetched ad that carries the icon object.
     */
    @Override
    protected String getProviderName() {
        final StringBuilder sb = new StringBuilder();
        sb.append("placementId: ").append(getPlacementId())
                .append("\ntitle: ").append(nativeAd.e())
                .append("\nbody: ").append(nativeAd.g())
                .append("\nbtnTitle: ").append(nativeAd.h())
                .append("\niconUrl: ").append(nativeAd.d().a())
                .append("\nchoicesLinkUrl: ").append(nativeAd.k())
                .append("\nid: ").append(nativeAd.j())
                .append("\nsubtitle: ").append(nativeAd.f())
                .append("\nsocialContext: ").append(nativeAd.i());
        return sb.toString();
    }

    /**
     * Each call builds a fresh NativeAd, dropping any earlier one, and attaches this binder as
     * listener before b() is called. The request analytics event carries no parameters.
     */
    @Override
    @Analytics
    protected void fetchAd() {
        nativeAd = new NativeAd(getAppContext(), getPlacementId());
        nativeAd.setAdListener(this);
        nativeAd.b();
        Context context = getAppContext();
        Map<String, String> info = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Fb_Request_Event", info);
        }
    }

    /**
     * True only after fetchAd and only while clearAdListener() passes.
     */
    @Override
    protected boolean isAdReady() {
        return nativeAd != null && clearAdListener();
    }

    /**
     * Requests only when nothing has been requested yet, so a later call never replaces an ad that
     * is already loading or shown.
     */
    @Override
    void createConfigObserver() {
        if (nativeAd == null) {
            requestAd();
        }
    }

    /**
     * Opens the URL from nativeAd.k() (labelled choicesLinkUrl elsewhere) in a custom tab. It
     * prefers the Activity still held by activityRef and uses the application context once that
     * Activity is gone or was never given.
     */
    private class LinkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Activity activity = activityRef.get();
            String choicesLinkUrl = nativeAd.k();
            if (activity != null) {
                CustomTabsHelper.openUrl(activity, choicesLinkUrl);
            } else {
                CustomTabsHelper.openUrl(getAppContext(), choicesLinkUrl);
            }
        }
    }

    @Keep
    private String getPlacementId() {
        return getProviderPlacementId(getAppContext(), getProvider());
    }

    /**
     * Prefers the value from Distributors.getCachedSub2(); a null or empty value falls through to
     * getProviderPlacementId. Example: a cached "" with a provider id of "123" yields "123".
     */
    public static String resolvePlacementId(Context context, AdsProvider provider) {
        final String cashedPlacementId = Distributors.getCachedSub2();
        return TextUtils.isEmpty(cashedPlacementId) ? getProviderPlacementId(context, provider) : cashedPlacementId;
    }

    /**
     * Returns the provider's id when the provider exists and its id is non-empty. A null provider
     * or an empty id falls back to the valid distributor's placement id.
     */
    private static String getProviderPlacementId(Context context, @Nullable AdsProvider provider) {
        String placementId;
        if (provider != null) {
            placementId = provider.getPlacementId();
            if (!TextUtils.isEmpty(placementId)) {
                return placementId;
            }
        }
        return Distributors.getValidDistributor(context).getPlacementId(context);
    }
}
