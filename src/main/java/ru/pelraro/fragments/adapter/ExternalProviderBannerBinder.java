/*
 * Base for banners filled by an external ad provider. bindAd remembers the view type and holder
 * for the current slot. bindLoadedAd shows the loading state, asks the subclass to fetch through
 * requestAd and arms a timeout on a Handler, while detachHolder forgets the slot and cancels that
 * timeout. If the timeout fires while a slot is still bound, the binder is marked timed out and
 * reportError sends the failure to analytics and to the AdLoadListener, which it then drops.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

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

@LogConfig(logLevel = Level.D, logTag = "ExternalProviderBannerBinder")
public abstract class ExternalProviderBannerBinder extends AdvertisingBannerAdapter {

    /**
     * Acts only while a slot is still bound.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (holder != null && currentView != null) {
                markTimedOut();
                reportError("timeout");
            }
        }
    };

    /**
     * Created on the constructing thread, so the timeout runs on that thread's looper.
     */
    private final Handler handler;
    private BannerViewType<BannerViewHolder> holder;
    private BannerViewHolder currentView;
    private AdLoadListener adListener;
    /**
     * Set only by the timeout, and never cleared in this class.
     */
    private boolean timedOut;
    /**
     * Makes requestAd call fetchAd at most once per instance, since nothing here resets it.
     */
    private boolean bound;

    protected ExternalProviderBannerBinder(Context context, AdvertisingBanner advertisingBanner,
                                           Advertising.Location location, AdLoadListener adListener) {
        super(context, advertisingBanner, location);
        this.handler = new Handler();
        this.adListener = adListener;
    }

    @Override
    public <T extends BannerViewHolder> void bindAd(BannerViewType<T> holder, T view) {
        // Unchecked cast; the holder is used only with BannerViewHolder views.
        this.holder = (BannerViewType<BannerViewHolder>) holder;
        // The banner is stored on the holder and its views are reset before any ad content is
        // bound.
        currentView = view;
        currentView.banner = getBanner();
        resetViews(currentView);
    }

    /**
     * Both this and onAdFailed return null while no slot is bound, so callers check both first.
     */
    protected BannerViewHolder onAdLoaded2() {
        return currentView;
    }

    protected BannerViewType<BannerViewHolder> onAdFailed() {
        return holder;
    }

    protected void refreshIfIdle() {
        // Arms the load timeout; its delay is taken from getProvider().
        handler.postDelayed(timeoutRunnable, getProvider().getDelayTimeout());
    }

    /**
     * Cancels the timeout armed by refreshIfIdle; it runs on detach and when a subclass binds
     * content.
     */
    protected void scheduleRefresh() {
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public <T extends BannerViewHolder> void detachHolder(T view) {
        super.detachHolder(view);
        // Only detaching the slot's own holder clears the stored state, but the timeout is
        // cancelled either way.
        if (view.equals(currentView)) {
            holder = null;
            currentView = null;
        }
        scheduleRefresh();
    }

    @Override
    public <T extends BannerViewHolder> void attachHolder(T view) {
        super.attachHolder(view);
    }

    /**
     * Does nothing without a bound slot. Otherwise it removes the click handler, moves the view
     * into its root, shows loading, requests the ad and arms the timeout.
     */
    protected <T extends BannerViewHolder> void bindLoadedAd() {
        if (onAdFailed() != null && onAdLoaded2() != null) {
            onAdLoaded2().itemView.setOnClickListener(null);
            moveViewTo(onAdLoaded2(), onAdLoaded2().itemRoot);
            onAdFailed().showLoading(onAdLoaded2());
            requestAd();
            refreshIfIdle();
        }
    }

    @Nullable
    AdLoadListener getAdListener() {
        return adListener;
    }

    private void clearAdListener() {
        adListener = null;
    }

    @Override
    public boolean isBannerValid() {
        return isAdReady();
    }

    /**
     * The listener hears about the failure only once, because it is dropped right after; the
     * analytics event is skipped for a NullContextWrapper context.
     */
    @Analytics
    protected void reportError(String reason) {
        if (getAdListener() != null) {
            getAdListener().onAdFailed();
            clearAdListener();
        }

        Context context = getAppContext();
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Bind_Error", String.valueOf(reason));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Bad_Ad_Error", eventParams);
        }
    }

    protected void notifyAdLoaded() {
        if (getAdListener() != null) {
            getAdListener().onAdLoaded2();
        }
    }

    protected final void requestAd() {
        if (!bound) {
            bound = true;
            fetchAd();
        }
    }

    protected abstract void fetchAd();

    protected abstract boolean isAdReady();

    public boolean isTimedOut() {
        return timedOut;
    }

    public void markTimedOut() {
        timedOut = true;
    }
}
