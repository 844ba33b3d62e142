/*
 * Binds a native ad from an ad provider into a banner list row and handles taps on that row.
 * bindAd first resets the holder and moves its ad views under itemRoot, then bindView fills in
 * text, colours and backgrounds through the view type. bindView also installs one shared click
 * listener on the install button, subject, checkbox and snippet. After binding, the names of
 * missing provider fields go to reportBadView. A tap chooses its action from the provider that is
 * current at click time, then always notifies the holder's own listener.
 */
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
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewType;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.impl.AdsManagerImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AdCardBinder extends AdvertisingBannerAdapter {

    /**
     * Held weakly so that a row bound to an ad does not keep a finished Activity alive; the click
     * handler falls back to the application context when the Activity is gone or was null from the
     * start.
     */
    private final WeakReference<Activity> activityRef;

    protected AdCardBinder(Context context, @Nullable Activity activity, AdvertisingBanner advertising, Advertising.Location location) {
        super(context, advertising, location);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public <T extends BannerViewHolder> void bindAd(BannerViewType<T> binder, T holder) {
        // Order matters: the holder is reset and its ad views are moved under itemRoot before any
        // content is bound, so stale state from a recycled row is cleared first.
        resetViews(holder);
        moveViewTo(holder, holder.itemRoot);
        bindView(binder, holder);
    }

    public <T extends BannerViewHolder> void bindView(BannerViewType<T> binder, T holder) {
        binder.hideLoading(holder);

        // A null or empty CTA title from the provider falls back to the install string resource.
        String actionButtonText = TextUtils.isEmpty(getCtaTitle()) ? getAppContext().getString(R.string.install) : getCtaTitle();
        int config = getCtaColor();
        int title = getCtaBorderColor();
        int body = getBorderBackgroundRes();
        int rating = getButtonBackgroundRes();

        String iconUrl = getProvider().getIconUrl();
        // Stored on the holder so that later code reading the holder can see which banner it
        // shows.
        holder.banner = getBanner();

        AdClickListener adClickListener = new AdClickListener(holder);
        holder.install.setOnClickListener(adClickListener);
        holder.subject.setOnClickListener(adClickListener);
        holder.itemView.findViewById(R.id.checkbox).setOnClickListener(adClickListener);
        holder.snippet.setOnClickListener(adClickListener);
        holder.install.setEnabled(isEnabled());
        holder.install.setEnabled(isEnabled());


        // Arguments are positional: config carries the CTA colour, title the CTA border colour,
        // body the border background resource and rating the button background resource.
        binder.bindContent(holder,
            getProvider().getTitle(),
            getProvider().getDescription(),
            actionButtonText,
            config,
            title,
            isCtaVisible(),
            body,
            iconUrl,
            rating,
            getAdvertisingStringRes());

        reportBadView(holder, "PubNative", onAdLoaded2(), getProvider().getPlacementId());
    }

    /**
     * Passes each of title, description, iconUrl and trackLink with its name to addIfNull and
     * joins the collected names with commas, giving for example "title,iconUrl".
     */
    private String onAdLoaded2() {
        ArrayList<String> nullParams = new ArrayList<>();

        addIfNull(nullParams, getProvider().getTitle(), "title");
        addIfNull(nullParams, getProvider().getDescription(), "description");
        addIfNull(nullParams, getProvider().getIconUrl(), "iconUrl");
        addIfNull(nullParams, getProvider().getTrackLink(), "trackLink");

        return TextUtils.join(",", nullParams);
    }

    @Override
    protected String getProviderName() {
        // Builds a multi-line text of the provider fields and the CTA colour, one field per line.
        return "placementId: " + getProvider().getPlacementId() + "\n" +
                "title: " + getProvider().getTitle() + "\n" +
                "body: " + getProvider().getDescription() + "\n" +
                "iconUrl" + getProvider().getIconUrl() + "\n" +
                "buttonColorRes: " + getCtaColor() + "\n" +
                "trackLink: " + getProvider().getTrackLink() + "\n" +
                "externId: " + getProvider().getExternId() + "\n" +
                "rating: " + getProvider().getRating() + "\n" +
                "delayTimeout: " + getProvider().getDelayTimeout() + "\n" +
                "urlScheme: " + getProvider().getUrlScheme();

    }

    private class AdClickListener implements View.OnClickListener {

        private final BannerViewHolder item;

        public AdClickListener(BannerViewHolder item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The provider is read at click time, not at bind time, so a provider switched after
            // binding decides the action.
            AdsProvider provider = getBanner().getCurrentProvider();
            if (provider != null) {
                // NATIVE sends the track link as a BannerClickCommand through CommonDataManager,
                // with a completion listener keyed by the external id. NATIVE_WEB opens the link
                // in a custom tab. Any other type goes straight to the holder listener.
                if(provider.getBannerType() == AdsProvider.BannerType.NATIVE) {
                    AdsManagerImpl.AdsLinkCompleteListener listener =
                            new AdsManagerImpl.AdsLinkCompleteListener(v.getContext(), provider.getExternId());
                    CommonDataManager
                            .from(v.getContext())
                            .submitRequest(new BannerClickCommand(provider.getTrackLink()), listener);
                }else if(provider.getBannerType() == AdsProvider.BannerType.NATIVE_WEB){
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        CustomTabsHelper.openUrl(getAppContext(), provider.getTrackLink());
                    }else {
                        CustomTabsHelper.openLink(activity, provider.getTrackLink());
                    }
                }
            }
            // Runs after whichever branch was taken, and also when the provider is null.
            item.listener.accept(item);
        }
    }
}
