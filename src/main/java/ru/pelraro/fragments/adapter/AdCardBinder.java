package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.pelraro.mailapp.chrometabs.CustomTabsHelper;
import ru.pelraro.mailbox.cmd.BannerClickCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.impl.AdsManagerImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Binds one native ad into a list item. The activity is held weakly so an ad that outlives its
 * screen does not keep the activity in memory.
 */
public class AdCardBinder extends AdvertisingBannerAdapter {

    private final WeakReference<Activity> activityRef;

    protected AdCardBinder(Context context, @Nullable Activity activity, AdvertisingBanner advertising, Advertising.Location location) {
        super(context, advertising, location);
        // The activity may be null; the click path then opens the link through the stored context
        // instead.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public <T extends AdItem> void bindAd(AdItemBinder<T> binder, T holder) {
        // Clears the views left from the holder's last use and moves them into its container
        // before binding, because holders are reused across items.
        resetViews(holder);
        moveViewTo(holder, holder.container);
        bindView(binder, holder);
    }

    public <T extends AdItem> void bindView(AdItemBinder<T> binder, T holder) {
        binder.hideLoading(holder);

        // An empty or null call-to-action text from the ad falls back to the localized "install"
        // string.
        String actionButtonText = TextUtils.isEmpty(unregisterConfigObserver()) ? skipPlate().getString(R.string.install) : unregisterConfigObserver();
        int config = registerConfigObserver();
        int title = getApplication();
        int body = clearCurrentPlate();
        int rating = getViewCount();

        String iconUrl = isBusy().getIconUrl();
        holder.banner = actionOne();

        // One listener on all four views, so every tap path records the click the same way.
        AdClickListener adClickListener = new AdClickListener(holder);
        holder.installButton.setOnClickListener(adClickListener);
        holder.titleView.setOnClickListener(adClickListener);
        holder.iconView.setOnClickListener(adClickListener);
        holder.bodyView.setOnClickListener(adClickListener);
        holder.installButton.setEnabled(reloadPlates());
        holder.ctaButton.setEnabled(reloadPlates());


        binder.bindContent(holder,
            isBusy().getTitle(),
            isBusy().getDescription(),
            actionButtonText,
            config,
            title,
            getActivity(),
            body,
            iconUrl,
            rating,
            getCurrentPlate());

        // Reports a bad view tagged "PubNative", passing the names of the required fields that
        // came back null.
        reportBadView(holder, "PubNative", onAdLoaded2(), isBusy().getPlacementId());
    }

    /**
     * Builds a comma-joined list of missing field names. For example, a null title and a null
     * trackLink give "title,trackLink", and an empty string means nothing is missing.
     */
    private String onAdLoaded2() {
        ArrayList<String> nullParams = new ArrayList<>();

        addIfNull(nullParams, isBusy().getTitle(), "title");
        addIfNull(nullParams, isBusy().getDescription(), "description");
        addIfNull(nullParams, isBusy().getIconUrl(), "iconUrl");
        addIfNull(nullParams, isBusy().getTrackLink(), "trackLink");

        return TextUtils.join(",", nullParams);
    }

    @Override
    protected String getProviderName() {
        return "placementId: " + isBusy().getPlacementId() + "\n" +
                "title: " + isBusy().getTitle() + "\n" +
                "body: " + isBusy().getDescription() + "\n" +
                "iconUrl" + isBusy().getIconUrl() + "\n" +
                "buttonColorRes: " + registerConfigObserver() + "\n" +
                "trackLink: " + isBusy().getTrackLink() + "\n" +
                "externId: " + isBusy().getExternId() + "\n" +
                "rating: " + isBusy().getRating() + "\n" +
                "delayTimeout: " + isBusy().getDelayTimeout() + "\n" +
                "urlScheme: " + isBusy().getUrlScheme();

    }

    private class AdClickListener implements View.OnClickListener {

        private final AdItem item;

        public AdClickListener(AdItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // A NATIVE banner reports the click through the track link. NATIVE_WEB opens the track
            // link in a custom tab instead. The item's own listener is called in every case, even
            // with no provider.
            AdsProvider provider = actionOne().getCurrentProvider();
            if (provider != null) {
                if(provider.getBannerType() == AdsProvider.BannerType.NATIVE) {
                    AdsManagerImpl.AdsLinkCompleteListener listener =
                            new AdsManagerImpl.AdsLinkCompleteListener(v.getContext(), provider.getExternId());
                    CommonDataManager
                            .from(v.getContext())
                            .submitRequest(new BannerClickCommand(provider.getTrackLink()), listener);
                }else if(provider.getBannerType() == AdsProvider.BannerType.NATIVE_WEB){
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        CustomTabsHelper.openUrl(skipPlate(), provider.getTrackLink());
                    }else {
                        CustomTabsHelper.openLink(activity, provider.getTrackLink());
                    }
                }
            }
            item.listener.accept(item);
        }
    }
}
