package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewType;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdsProvider;

/**
 * The helper of one banner in the mail list. A banner lists several ad providers in order; this
 * helper binds the banner through the binder of its current provider (made by that provider's
 * {@link AdsBinderFactory}), and when that provider fails to deliver an ad it moves the banner on
 * to the next provider and binds the same row again.
 */
class AdvertisingBannerController extends AdvertisingBannerAdapter implements AdLoadListener {

    private final WeakReference<Activity> mActivity;
    private AdvertisingBannerAdapter mDelegate;
    private AdsProvider mDelegateProvider;
    private BannerViewType<BannerViewHolder> mBinder;
    private BannerViewHolder mHolder;
    private boolean mLoaded;

    AdvertisingBannerController(Context appContext, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location) {
        super(appContext, banner, location);
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The binder of the banner's current provider, made when the provider changes; null when the
     * banner has no provider left.
     */
    @Nullable
    private AdvertisingBannerAdapter getDelegate() {
        AdsProvider provider = getBanner().getCurrentProvider();
        if (provider == null) {
            return null;
        }
        if (mDelegate == null || provider != mDelegateProvider) {
            mDelegate = provider.getType().getBinderFactory()
                    .createBannerBinder(getAppContext(), mActivity.get(), getBanner(), getLocation(), this);
            mDelegateProvider = provider;
            mLoaded = false;
            mDelegate.setEnabled(isEnabled());
        }
        return mDelegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BannerViewHolder> void bindAd(BannerViewType<T> adItemBinder, T holder) {
        mBinder = (BannerViewType<BannerViewHolder>) adItemBinder;
        mHolder = holder;
        AdvertisingBannerAdapter delegate = getDelegate();
        if (delegate != null) {
            delegate.bindAd(adItemBinder, holder);
        }
    }

    @Override
    public <T extends BannerViewHolder> void attachHolder(T adItem) {
        AdvertisingBannerAdapter delegate = getDelegate();
        if (delegate != null) {
            delegate.attachHolder(adItem);
        }
    }

    @Override
    public <T extends BannerViewHolder> void detachHolder(T adItem) {
        if (adItem == mHolder) {
            mHolder = null;
            mBinder = null;
        }
        if (mDelegate != null) {
            mDelegate.detachHolder(adItem);
        }
    }

    @Override
    void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mDelegate != null) {
            mDelegate.setEnabled(enabled);
        }
    }

    /**
     * Gets the banner's provider binder ready ahead of the row being shown.
     */
    @Override
    void createConfigObserver() {
        getDelegate();
    }

    @Override
    public boolean isBannerValid() {
        return mDelegate != null && (mLoaded || mDelegate.isBannerValid());
    }

    @Override
    protected String getProviderName() {
        return mDelegate == null ? "" : mDelegate.getProviderName();
    }

    @Override
    public void onAdLoaded2() {
        mLoaded = true;
    }

    /**
     * The current provider has no ad: the banner goes on to its next provider, shown in the row
     * the failed one was bound to.
     */
    @Override
    public void onAdFailed() {
        mLoaded = false;
        if (getBanner().moveToNext() && mBinder != null && mHolder != null) {
            AdvertisingBannerAdapter delegate = getDelegate();
            if (delegate != null) {
                delegate.bindAd(mBinder, mHolder);
            }
        }
    }
}
