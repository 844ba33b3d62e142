/*
 * Gives the app one way to build ads for several ad networks: each nested class builds the banner
 * binder and the interstitial controller for one network, behind the same two factory methods.
 * Because the interface extends Serializable, a chosen factory object can be serialized with other
 * state and used later to build ads for the same network. The implementations differ in which
 * arguments they pass on: some drop the activity or the load listener, and interstitials get
 * either the application context or the activity.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

import ru.pelraro.fragments.FacebookInterstitial;
import ru.pelraro.fragments.FlurryInterstitial;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.Interstitial;

public interface AdsBinderFactory extends Serializable {

    /**
     * activity may be null; the Facebook and PubNative binders receive it, while the Google and
     * Flurry ones do not.
     */
    AdvertisingBannerAdapter createBannerBinder(Context context,
                                                @Nullable Activity activity,
                                                AdvertisingBanner banner,
                                                Advertising.Location location,
                                                AdLoadListener adLoadListener);

    AdController createInterstitialsBinder(FragmentActivity activity, Interstitial banner, MailboxListFragment mailboxListFragment);

    class Facebook implements AdsBinderFactory {

        /**
         * A fixed serial id keeps a serialized factory readable as this class as long as its
         * fields stay compatible.
         */
        private static final long serialVersionUID = 2169036309959738412L;

        @Override
        public FacebookBannerBinder createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location, AdLoadListener adLoadListener) {
            return new FacebookBannerBinder(context, activity, banner, location, adLoadListener);
        }

        @Override
        public AdController createInterstitialsBinder(FragmentActivity activity, Interstitial banner, MailboxListFragment mailboxListFragment) {
            // Uses the application context rather than the activity, so the interstitial is not
            // handed the activity as its context.
            return new FacebookInterstitial(activity.getApplicationContext(), banner, mailboxListFragment);
        }
    }

    class Google implements AdsBinderFactory {

        private static final long serialVersionUID = -5692829579597641244L;

        @Override
        public GoogleBannerBinder createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location, AdLoadListener adLoadListener) {
            return new GoogleBannerBinder(context, banner, location, adLoadListener);
        }

        @Override
        public AdController createInterstitialsBinder(FragmentActivity activity, Interstitial banner, MailboxListFragment mailboxListFragment) {
            return new GoogleInterstitial(activity.getApplicationContext(), banner, mailboxListFragment);
        }
    }

    class PubNative implements AdsBinderFactory {

        private static final long serialVersionUID = -575445202243779121L;

        @Override
        public AdCardBinder createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location, AdLoadListener adLoadListener) {
            // The adLoadListener argument is dropped here; this binder is built without it.
            return new AdCardBinder(context, activity, banner, location);
        }

        @Override
        public AdController createInterstitialsBinder(FragmentActivity activity, Interstitial banner, MailboxListFragment mailboxListFragment) {
            throw new UnsupportedOperationException("not yet");
        }
    }

    class Flurry implements AdsBinderFactory {

        private static final long serialVersionUID = 9041814566935462596L;

        @Override
        public AdvertisingBannerAdapter createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location, AdLoadListener adLoadListener) {
            return new FlurryBannerBinder(context, banner, location, adLoadListener);
        }

        @Override
        public AdController createInterstitialsBinder(FragmentActivity activity, Interstitial banner, MailboxListFragment mailboxListFragment) {
            // Unlike the Facebook and Google factories, Flurry passes the FragmentActivity itself,
            // not its application context.
            return new FlurryInterstitial(activity, banner, mailboxListFragment);
        }
    }

}
