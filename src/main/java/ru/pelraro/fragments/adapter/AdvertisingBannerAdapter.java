/*
 * Base for adapters that bind one advertising banner into a shared BannerViewHolder, keeping the
 * banner, the application context and the placement location. Call-to-action colour, title,
 * visibility and border colour are read from the banner's current provider, while the background
 * and label resources are fixed defaults that subclasses may override. Helpers move a holder's
 * view to another parent, clear the sub-views registered on both native ad views, and log an
 * analytics event about an ad element. Subclasses supply the provider name and the binding; the
 * enable flag, validity check and attach/detach hooks default to true or do nothing.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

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

public abstract class AdvertisingBannerAdapter {

    private final AdvertisingBanner banner;
    private final Context appContext;
    private Advertising.Location location;
    private boolean enabled = true;

    protected AdvertisingBannerAdapter(Context appContext, AdvertisingBanner banner, Advertising.Location location) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held.
        this.appContext = appContext.getApplicationContext();
        this.banner = banner;
        this.location = location;
    }

    protected void moveViewTo(BannerViewHolder holder, ViewGroup viewGroup) {
        ViewGroup actualParent = (ViewGroup) holder.itemView.getParent();
        // Moves only when the view already has a parent other than the target; a detached view
        // stays detached, and a view already in the target is left as is.
        if (actualParent != null && actualParent != viewGroup) {
            actualParent.removeView(holder.itemView);
            viewGroup.addView(holder.itemView);
        }
    }

    protected void resetViews(BannerViewHolder holder) {
        // Unregisters headline, body, call-to-action and logo/icon on both ad views, so a later
        // bind starts with no sub-views set on either.
        holder.googleContentAdView.setHeadlineView(null);
        holder.googleContentAdView.setBodyView(null);
        holder.googleContentAdView.setCallToActionView(null);
        holder.googleContentAdView.setLogoView(null);
        holder.googleAppInstallView.setHeadlineView(null);
        holder.googleAppInstallView.setBodyView(null);
        holder.googleAppInstallView.setCallToActionView(null);
        holder.googleAppInstallView.setIconView(null);
    }

    protected abstract String getProviderName();

    public Context getAppContext() {
        return appContext;
    }

    public AdvertisingBanner getBanner() {
        return banner;
    }

    public Advertising.Location getLocation() {
        return location;
    }

    @ColorInt
    protected int getCtaColor() {
        // Precondition: the banner needs a current provider, because getProvider may return null
        // and these getters dereference it.
        return getProvider().getCtaColor();
    }

    protected String getCtaTitle() {
        return getProvider().getCtaTitle();
    }

    protected boolean isCtaVisible() {
        return getProvider().isCtaVisible();
    }

    @ColorInt
    protected int getCtaBorderColor() {
        return getProvider().getCtaBorderColor();
    }

    @Nullable
    AdsProvider getProvider() {
        return getBanner().getCurrentProvider();
    }

    @DrawableRes
    protected int getBorderBackgroundRes() {
        return R.drawable.selectable_item_bg_border;
    }

    @DrawableRes
    protected int getButtonBackgroundRes() {
        return R.drawable.banner_button_bg;
    }

    @StringRes
    protected int getAdvertisingStringRes() {
        return R.string.advertising;
    }

    void createConfigObserver() {
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    public boolean isBannerValid() {
        return true;
    }

    public abstract <T extends BannerViewHolder> void bindAd(BannerViewType<T> adItemBinder, T holder);

    public <T extends BannerViewHolder> void attachHolder(T adItem) {
    }

    public <T extends BannerViewHolder> void detachHolder(T adItem) {
    }

    @Analytics
    <T extends BannerViewHolder> void reportBadView(T holder, String advName,
                                          String elementDescription, String placementId) {
        Context context = getAppContext();
        // The tracker records whether the element description is empty while passing it unchanged
        // into the params map.
        MissingResourceTracker tracker = new MissingResourceTracker();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("RB_ID", String.valueOf("47268"));
        params.put("Ad_Provider", String.valueOf(advName));
        params.put("Missing_Resource", String.valueOf(tracker
                .checkEmpty(elementDescription)));
        params.put("PlacementID", String.valueOf(placementId));

        boolean isNull = ((boolean) (tracker.isMissing()));
        // The event is logged only with a non-NullContextWrapper context and a non-empty
        // description; for example, an empty description with a real context logs nothing.
        if (!(context instanceof NullContextWrapper) && !isNull) {
            AnalyticsHolder.getLogger(context).logEvent("Bad_Ad_View", params);
        }
    }

    <T> void addIfNull(List<String> list, T resource, String resourceName) {
        // Appends resourceName only when resource is null; a non-null resource leaves the list
        // unchanged.
        if (resource == null) {
            list.add(resourceName);
        }
    }

    /**
     * Remembers only the latest checkEmpty result, since each call overwrites missing; null and ""
     * both count as missing.
     */
    static class MissingResourceTracker {
        private boolean missing;

        public String checkEmpty(String resource) {
            missing = TextUtils.isEmpty(resource);
            return resource;
        }

        public boolean isMissing() {
            return missing;
        }
    }
}
