/*
 * Loads a Google native ad, either an app-install or a content ad, and binds it into a banner list
 * row. fetchAd builds an AdLoader that calls back into this binder for both formats, and the
 * loaded ad is wrapped in an AdData implementation stored in adData. LoadStateListener records
 * failures and logs analytics. bindAd then shows the ad, keeps the loading state or reports an
 * error, depending on adData, the failure flag and the timeout. Showing the ad selects the
 * matching Google ad view, copies the text and image into the row, shifts margins by column and
 * restyles the backgrounds.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewType;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GoogleBannerBinder")
public class GoogleBannerBinder extends ExternalProviderBannerBinder implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
    /**
     * Set by the two loaded callbacks. Non-null means isAdReady, and populateViews, getAssetNames
     * and getProviderName read it without checking.
     */
    private AdData adData;

    /**
     * One listener serves the binder's whole life. Its failed flag stays true after a failure
     * until a later onAdLoaded resets it.
     */
    private final LoadStateListener adListener2 = new LoadStateListener(this);

    protected GoogleBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location, AdLoadListener adLoadListener) {
        super(context, banner, location, adLoadListener);
    }

    /**
     * Has three outcomes. A loaded ad is bound at once. A request still open (no data, no failure)
     * that has not timed out gets bindLoadedAd. Anything else, such as a failed or timed-out load,
     * is reported as a loading error.
     */
    @Override
    public <T extends BannerViewHolder> void bindAd(BannerViewType<T> binder, T adItem) {
        super.bindAd(binder, adItem);
        if (isAdReady()) {
            bindNativeAd();
        } else if (clearAdListener() && !isTimedOut()) {
            bindLoadedAd();
        } else {
            reportError("loading");
        }
    }

    /**
     * Does nothing unless the onAdFailed() and onAdLoaded2() values exist and the timeout has not
     * passed. The item view's own click listener is removed, and the container for the loaded
     * format is made visible before populateViews fills it.
     */
    private <T extends BannerViewHolder> void bindNativeAd() {
        if (onAdFailed() != null && onAdLoaded2() != null && !isTimedOut()) {
            onAdFailed().hideLoading(onAdLoaded2());
            scheduleRefresh();
            onAdLoaded2().itemView.setOnClickListener(null);
            adData.setVisibility(onAdLoaded2());
            onAdLoaded2().contentView.setEnabled(isEnabled());
            onAdLoaded2().itemView.setEnabled(isEnabled());
            populateViews(onAdFailed(), onAdLoaded2());
        }
    }

    /**
     * The same binder receives both app-install and content callbacks, so whichever format is
     * served becomes adData. Image assets are requested as URLs only, which is why
     * collectImageUris reads getUri(). The request analytics event has no parameters.
     */
    @Override
    @Analytics
    protected void fetchAd() {
        AdLoader adLoader = new AdLoader.Builder(getAppContext(), getPlacementId(getProvider()))
                .forAppInstallAd(this)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true).build())
                .forContentAd(this)
                .withAdListener(getAdListener2())
                .build();
        PublisherAdRequest request = new PublisherAdRequest.Builder().build();
        adLoader.loadAd(request);

        Context context = getAppContext();
        Map<String, String> info = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Ad_Goo_Request_Event", info);
        }
    }

    /**
     * A null provider and an empty provider id both fall back to the fixed id literal; a non-empty
     * provider id is returned unchanged.
     */
    @Keep
    public static String getPlacementId(@Nullable AdsProvider provider) {
        String placementId;
        if (provider == null) {
            placementId = "/6499/example/native";
        } else {
            placementId = provider.getPlacementId();
            if (TextUtils.isEmpty(placementId)) {
                placementId = "/6499/example/native";
            }
        }
        return placementId;
    }

    @Override
    protected boolean isAdReady() {
        return adData != null;
    }

    /**
     * True while no ad data exists and the listener has not recorded a failure, meaning a request
     * is still awaited or none has been made yet.
     */
    protected boolean clearAdListener() {
        return !isAdReady() && !adListener2.failed;
    }

    @NonNull
    private AdListener getAdListener2() {
        return adListener2;
    }

    /**
     * Steps run in this order: bindContent fills the row, margins are shifted, the row is moved
     * into the ad's view group, bindViews attaches the asset views to that group, and then the
     * backgrounds are restyled. The row's own label is hidden and the Google ad label shown.
     * bindContent receives isCtaVisible() as its bottom-padding flag and the border resource as
     * the button colour.
     */
    private <T extends BannerViewHolder> void populateViews(BannerViewType<T> binder, T adItem) {
        CharSequence subject = adData.getHeadline();
        CharSequence snippet = adData.getBody();
        CharSequence btnTitle = adData.getCallToAction();
        int strokeColor = getCtaColor();
        int bgColor = getCtaBorderColor();
        boolean bottomPadding = isCtaVisible();
        int btnColor = getBorderBackgroundRes();
        Uri firstImageUri = adData.getFirstImageUri();
        // A missing image leaves imageUrl null for bindContent.
        String imageUrl = firstImageUri == null ? null : firstImageUri.toString();
        binder.bindContent(adItem, subject, snippet, btnTitle, strokeColor, bgColor, bottomPadding, btnColor, imageUrl, getButtonBackgroundRes(), getAdvertisingStringRes());
        adItem.label.setVisibility(View.GONE);
        adItem.googleAdLabel.setVisibility(View.VISIBLE);
        applyMargins(binder, adItem);
        moveViewTo(adItem, adData.getViewGroup(adItem));
        adData.bindViews(adItem);
        applyStrokeAndColor(getAppContext(), adItem.contentView.getBackground(), getStrokeColor2(), getBgColor2());
        applyCardStyle(getAppContext(), adItem.install.getBackground());
        reportShown(adData);
    }

    private void reportShown(AdData adData) {
        reportBadView(onAdLoaded2(), "Google", getAssetNames(), getPlacementId(getProvider()));
    }

    /**
     * Returns a placement id line followed by the multi-line describe() text of the current ad, so
     * it needs adData.
     */
    @Override
    protected String getProviderName() {
        final StringBuilder sb = new StringBuilder();
        sb.append("placementId: ").append(getPlacementId(getProvider())).append("\n");
        sb.append(adData.describe());
        return sb.toString();
    }

    private int getStrokeColor2() {
        return getProvider().getStrokeColor();
    }

    private int getBgColor2() {
        return getProvider().getBgColor();
    }

    /**
     * Passes each asset through addIfNull under a label. An empty image list is handed over as
     * null, so it gets the same check as a missing text field.
     */
    private String getAssetNames() {
        List<String> names = new ArrayList<>();
        addIfNull(names, adData.getHeadline(), "title");
        addIfNull(names, adData.getBody(), "snippet");
        addIfNull(names, adData.getCallToAction(), "btnTitle");
        addIfNull(names, adData.getImageUris().isEmpty() ? null : adData.getImageUris(), "icon");
        return TextUtils.join(",", names);
    }

    protected static int getTopMarginDelta(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.google_banner_margin_top_delta);
    }

    protected static int getBottomMarginDelta(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.google_banner_margin_bottom_delta);
    }

    /**
     * Zero until an ad is loaded, so applyMargins adds no offset for rows that are still loading.
     */
    private int getTopMarginOffset() {
        return !isAdReady() ? 0 : getTopMarginDelta(getAppContext());
    }

    private int getBottomMarginOffset() {
        return !isAdReady() ? 0 : getBottomMarginDelta(getAppContext());
    }

    /**
     * Offsets grow with the column index. With a top delta of 4 px at column 2, the subject's top
     * margin gets 8 px; at column 0 nothing is added. The snippet is pushed up the same way using
     * the bottom delta, and its line count is set to the binder's span count. Fresh
     * MarginLayoutParams built from the current ones are applied on every call.
     */
    private <T extends BannerViewHolder> void applyMargins(BannerViewType<T> binder, T item) {
        int topPushedDown = getTopMarginOffset() * binder.getColumnIndex();
        int bottomPushedUp = getBottomMarginOffset() * binder.getColumnIndex();
        View subjectView = item.subject;
        ViewGroup.MarginLayoutParams subjectViewLayoutParams = new ViewGroup.MarginLayoutParams(subjectView.getLayoutParams());
        subjectViewLayoutParams.topMargin = topPushedDown + subjectViewLayoutParams.topMargin;
        subjectView.setLayoutParams(subjectViewLayoutParams);
        TextView snippetView = item.snippet;
        ViewGroup.MarginLayoutParams snippetViewLayoutParams = new ViewGroup.MarginLayoutParams(snippetView.getLayoutParams());
        snippetViewLayoutParams.bottomMargin = bottomPushedUp + snippetViewLayoutParams.bottomMargin;
        snippetView.setLayoutParams(snippetViewLayoutParams);
        snippetView.setLines(binder.getSpanCount());
    }

    /**
     * Each loaded callback replaces adData with a wrapper for that format and then calls
     * notifyAdLoaded.
     */
    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        adData = new AppInstallAdBinder(nativeAppInstallAd);
        notifyAdLoaded();
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        adData = new ContentAdBinder(nativeContentAd);
        notifyAdLoaded();
    }

    /**
     * The Google background drawable is used only once an ad is loaded.
     */
    @DrawableRes
    @Override
    protected int getBorderBackgroundRes() {
        return isAdReady() ? R.drawable.google_banner_list_item_bg : super.getBorderBackgroundRes();
    }

    /**
     * Expects a layer list whose R.id.child layer is itself a layer list holding a gradient shape
     * at R.id.stroke; any other background shape throws. The stroke width comes from the
     * google_banner_stroke dimension.
     */
    private static void applyStrokeAndColor(Context context, Drawable background, int strokeColor, int bgColor) {
        LayerDrawable layerDrawable = (LayerDrawable) background;
        LayerDrawable childLayer = (LayerDrawable) (layerDrawable.findDrawableByLayerId(R.id.child));
        GradientDrawable bgGradientDrawable = (GradientDrawable) childLayer.findDrawableByLayerId(R.id.stroke);
        bgGradientDrawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.google_banner_stroke), strokeColor);
        bgGradientDrawable.setColor(bgColor);
    }

    /**
     * Expects a plain GradientDrawable. It sets stroke width, stroke colour and corner radius from
     * resources, and a fill of 0x0, which is fully transparent.
     */
    private static void applyCardStyle(Context context, Drawable background) {
        GradientDrawable bg = (GradientDrawable)background;
        int stroke = context.getResources().getDimensionPixelSize(R.dimen.action_bar_divider_top_margin);
        int controlHighlightColor = context.getResources().getColor(R.color.text_secondary_inverse_normal);
        int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.top_bar_counter_stroke_thickness);
        bg.setStroke(stroke, controlHighlightColor);
        bg.setCornerRadius(cornerRadius);
        bg.setColor(0x0);
    }

    /**
     * Common view over the two native ad formats. It lets the binder read assets, pick the
     * container view and register views without knowing which format loaded.
     */
    private interface AdData {
        CharSequence getHeadline();

        CharSequence getBody();

        CharSequence getCallToAction();

        List<Uri> getImageUris();

        @Nullable
        Uri getFirstImageUri();

        String describe();

        void bindViews(BannerViewHolder adItem);

        void setVisibility(BannerViewHolder adItem);

        ViewGroup getViewGroup(BannerViewHolder adItem);
    }

    /**
     * Wraps a content ad. Its logo goes into the row's R.id.checkbox view, and its container is
     * googleContentAdView.
     */
    static class ContentAdBinder extends BaseAdBinder {
        private final NativeContentAd contentAd;

        ContentAdBinder(NativeContentAd nativeContentAd) {
            contentAd = nativeContentAd;
        }

        @Override
        public CharSequence getHeadline() {
            return contentAd.getHeadline();
        }

        @Override
        public CharSequence getBody() {
            return contentAd.getBody();
        }

        @Override
        public CharSequence getCallToAction() {
            return contentAd.getCallToAction();
        }

        @Override
        public ViewGroup getViewGroup(BannerViewHolder adItem) {
            return adItem.googleContentAdView;
        }

        /**
         * The logo goes first, then the ad's images. A null image list becomes an empty array, and
         * removeAll drops every null entry, so a missing logo simply lets the first image lead.
         */
        @Override
        public List<Uri> collectImageUris() {
            List<NativeAd.Image> images = new ArrayList<>(Arrays.asList(FileSizeFormatter.concat(
                    new NativeAd.Image[]{contentAd.getLogo()},
                    contentAd.getImages() == null ?
                            new NativeAd.Image[0] :
                            contentAd.getImages().toArray(new NativeAd.Image[contentAd.getImages().size()])
            )));
            images.removeAll(Collections.singletonList(null));
            return toUriList(images);
        }

        /**
         * Attaches the ad to the content ad view, then maps headline, body, call-to-action and
         * logo onto the row's subject, snippet, install and checkbox views.
         */
        @Override
        public void bindViews(BannerViewHolder adItem) {
            setNativeAdView(adItem);
            NativeContentAdView nativeContentAdView = adItem.googleContentAdView;
            nativeContentAdView.setHeadlineView(adItem.subject);
            nativeContentAdView.setBodyView(adItem.snippet);
            nativeContentAdView.setCallToActionView(adItem.install);
            nativeContentAdView.setLogoView(adItem.itemView.findViewById(R.id.checkbox));
        }

        protected void setNativeAdView(BannerViewHolder adItem) {
            adItem.googleContentAdView.setNativeAd(contentAd);
        }

        /**
         * Shows only this format's container and hides the other, so one row never displays both.
         */
        @Override
        public void setVisibility(BannerViewHolder adItem) {
            adItem.googleAppInstallView.setVisibility(View.GONE);
            adItem.googleContentAdView.setVisibility(View.VISIBLE);
        }

        /**
         * Builds multi-line text in which headline and body appear twice: once through the
         * interface getters and once read straight from the ad.
         */
        @Override
        public String describe() {
            final StringBuilder sb = new StringBuilder();
            sb.append("subject: ").append(getHeadline()).append("\n")
                    .append("body: ").append(getBody()).append("\n")
                    .append("btnTitle: ").append(getCallToAction()).append("\n")
                    .append("iconUrl: ").append(getFirstImageUri()).append("\n")
                    .append("headline: ").append(contentAd.getHeadline()).append("\n")
                    .append("body: ").append(contentAd.getBody()).append("\n")
                    .append("advertiser: ").append(contentAd.getAdvertiser());
            return sb.toString();
        }
    }

    /**
     * Wraps an app-install ad. It uses the icon where the content ad uses a logo, and its
     * describe() adds star rating, price and store.
     */
    static class AppInstallAdBinder extends BaseAdBinder {
        private final NativeAppInstallAd installAd;

        AppInstallAdBinder(NativeAppInstallAd ad) {
            installAd = ad;
        }

        @Override
        public CharSequence getHeadline() {
            return installAd.getHeadline();
        }

        @Override
        public CharSequence getBody() {
            return installAd.getBody();
        }

        @Override
        public CharSequence getCallToAction() {
            return installAd.getCallToAction();
        }

        @Override
        public void bindViews(BannerViewHolder adItem) {
            setNativeAdView(adItem);
            NativeAppInstallAdView nativeAppInstallAdView = adItem.googleAppInstallView;
            nativeAppInstallAdView.setHeadlineView(adItem.subject);
            nativeAppInstallAdView.setBodyView(adItem.snippet);
            nativeAppInstallAdView.setCallToActionView(adItem.install);
            nativeAppInstallAdView.setIconView(adItem.itemView.findViewById(R.id.checkbox));
        }

        protected void setNativeAdView(BannerViewHolder adItem) {
            adItem.googleAppInstallView.setNativeAd(installAd);
        }

        @Override
        public void setVisibility(BannerViewHolder adItem) {
            adItem.googleAppInstallView.setVisibility(View.VISIBLE);
            adItem.googleContentAdView.setVisibility(View.GONE);
        }

        @Override
        public String describe() {
            final StringBuilder sb = new StringBuilder();
            sb.append("subject: ").append(getHeadline()).append("\n")
                    .append("body: ").append(getBody()).append("\n")
                    .append("btnTitle: ").append(getCallToAction()).append("\n")
                    .append("iconUrl: ").append(getFirstImageUri()).append("\n")
                    .append("headline: ").append(installAd.getHeadline()).append("\n")
                    .append("body: ").append(installAd.getBody()).append("\n")
                    .append("starRating: ").append(installAd.getStarRating()).append("\n")
                    .append("price: ").append(installAd.getPrice()).append("\n")
                    .append("store: ").append(installAd.getStore());
            return sb.toString();
        }

        @Override
        public ViewGroup getViewGroup(BannerViewHolder adItem) {
            return adItem.googleAppInstallView;
        }

        /**
         * Uses the same order as the content ad, with the icon in place of the logo, so
         * getFirstImageUri returns the icon whenever there is one.
         */
        @Override
        public List<Uri> collectImageUris() {
            List<NativeAd.Image> images = new ArrayList<>(Arrays.asList(FileSizeFormatter.concat(
                    new NativeAd.Image[]{installAd.getIcon()},
                    installAd.getImages() == null ?
                            new NativeAd.Image[0] :
                            installAd.getImages().toArray(new NativeAd.Image[installAd.getImages().size()])
            )));
            images.removeAll(Collections.singletonList(null));
            return toUriList(images);
        }
    }

    /**
     * Provides the shared lazy image URI cache and the first-image lookup; subclasses only supply
     * collectImageUris.
     */
    private abstract static class BaseAdBinder implements AdData {
        private final List<Uri> imageUris = new ArrayList<>();

        protected BaseAdBinder() {
        }

        /**
         * Fills the cache on first use. Because an empty cache is what triggers collection, an
         * empty result is collected again on each later call. The list returned is the cache
         * itself.
         */
        @Override
        public List<Uri> getImageUris() {
            if (imageUris.isEmpty()) {
                imageUris.addAll(collectImageUris());
            }
            return imageUris;
        }

        protected List<Uri> toUriList(List<NativeAd.Image> images) {
            List<Uri> uris = new ArrayList<>();
            for (NativeAd.Image image : images) {
                uris.add(image.getUri());
            }
            return uris;
        }

        @Override
        public Uri getFirstImageUri() {
            // peek returns null when there are no images, which matches the Nullable contract of
            // getFirstImageUri.
            return new ArrayDeque<>(getImageUris()).peek();
        }

        protected abstract List<Uri> collectImageUris();
    }

    /**
     * Static and holding only a weak reference, so the ad loader does not keep the binder alive.
     * Once the binder is gone, a failure still sets the flag, but the tracker, reportError and the
     * analytics event are all skipped, because getAppContext then returns a NullContextWrapper.
     */
    private static class LoadStateListener extends AdListener {
        private boolean failed;
        private final WeakReference<GoogleBannerBinder> binderRef;

        private LoadStateListener(GoogleBannerBinder binder) {
            binderRef = new WeakReference<>(binder);
        }

        /**
         * Resets failed so that clearAdListener can pass again, then logs an ok receive event.
         */
        @Override
        @Analytics
        public void onAdLoaded() {
            super.onAdLoaded();
            failed = false;
            Context context = getAppContext();
            Map<String, String> info = new LinkedHashMap<>();
            info.put("status", String.valueOf("ok"));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Ad_Goo_Receive_Event", info);
            }
        }

        /**
         * Marks the failure first so that bindAd stops waiting. Then, if the binder is still
         * alive, it counts a provider error for the banner's current provider and reports a
         * loading error. The error code goes into the analytics event.
         */
        @Override
        @Analytics
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            failed = true;
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.getDataManager().getAdsManager().tracker(binder.getLocation(), binder.getBanner().getCurrentProvider()).externalProviderError();
                binder.reportError("loading");
            }
            Context context = getAppContext();
            Map<String, String> info = new LinkedHashMap<>();
            info.put("status", String.valueOf("error"));
            info.put("error_code", String.valueOf(errorCode));
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Ad_Goo_Receive_Event", info);
            }
        }

        /**
         * Falls back to a NullContextWrapper once the binder is collected; the analytics code
         * above checks for that type and skips logging.
         */
        Context getAppContext() {
            final GoogleBannerBinder binder = binderRef.get();
            return binder == null ? new NullContextWrapper() : binder.getAppContext();
        }
    }

    /**
     * Looks up the data manager from the app context on each call.
     */
    private DataManager getDataManager() {
        return CommonDataManager.from(getAppContext());
    }

    /**
     * Requests only while no ad is loaded and no failure is recorded. After a failure, no new
     * request is made here until the listener's onAdLoaded resets the flag.
     */
    @Override
    void createConfigObserver() {
        if (clearAdListener() && !isAdReady()) {
            requestAd();
        }
    }
}
