/*
 * Builds ad loaders and trackers for the mailbox data manager. The refresh loader runs a local
 * select and a server fetch as one batch, but only when ads are enabled and the connection is
 * good. It forwards a result to the caller's single-command callback only when the cache and
 * folder rules allow it. Trackers turn user actions on banners into statistic insert commands, and
 * closing also marks each distinct banner invisible. A click listener opens the link that a
 * banner-click command returns, or falls back to a market link built from a package name.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import gmail.google.mail.app.R;
import ru.pelraro.ConnectionClassSelector;
import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BannerClickCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.GetNewAdvertisingChunkCmd;
import ru.pelraro.mailbox.cmd.InsertAdsStatisticCommand;
import ru.pelraro.mailbox.cmd.MarkBannerInvisibleCmd;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SelectStatisticRule;

public class AdsManagerImpl implements AdsManager {

    /**
     * One hour, which is 3,600,000 ms; settings refreshed longer ago than this count as an expired
     * cache and block forwarding of banner results.
     */
    private static final int ADVERTISING_CACHE_EXPIRED_TIMEOUT = 60*60*1000; // 1 hour in milliseconds
    /**
     * Shared with every loader and tracker created here; it supplies the application context and
     * accepts the submitted commands.
     */
    private final CommonDataManager mDataManager;

    public AdsManagerImpl(DefaultDataManagerImpl dataManger) {
        mDataManager = dataManger;
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location contentType, AdsProvider... banners) {
        return new AdsTrackerImpl(getAppContext(), mDataManager, contentType, banners);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location contentType, Long... bannerIds) {
        return new AdsTrackerImpl(getAppContext(), mDataManager, contentType, bannerIds);
    }

    private Context getAppContext() {
        return mDataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<AdvertisingContent<?>>, ?> getFromCache(SelectAdsContentCommand.Params<?> params) throws AccessibilityException {
        return new BaseEntityManager.FromCacheLoader<SelectAdsContentCommand.Params, AdvertisingContent<?>, BaseEntityManager.FromCacheLoader<SelectAdsContentCommand.Params, AdvertisingContent<?>, ?>>(getAppContext(), mDataManager, params) {

            @Override
            protected List<AdvertisingContent<?>> loadInternal() {
                return new ArrayList<AdvertisingContent<?>>();
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(SelectAdsContentCommand.Params<?> params) {
        return new RefreshAds(getAppContext(), mDataManager, params);
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(SelectAdsContentCommand.Params<?> params, int limit) {
        // Paging is not available for ads; any call throws.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Loader whose load() triggers a combined local and server ad fetch; it returns no data
     * itself, and results reach the caller only through the single-command callback held by
     * ActionBuilderImpl.
     */
    private static class RefreshAds extends ActionBuilderImpl<RefreshAds> implements EntityManager.EntityLoader<Void, RefreshAds> {

        private final SelectAdsContentCommand.Params<?> mParams;
        private final CommonDataManager mDataManager;

        public RefreshAds(Context context, CommonDataManager dataManager, SelectAdsContentCommand.Params<?> params) {
            super(context, dataManager);
            mParams = params;
            mDataManager = dataManager;
        }

        @Override
        public RefreshAds limit(int limit) {
            return this;
        }

        @Override
        public RefreshAds requestInitiator(RequestInitiator initiator) {
            return this;
        }

        @Override
        public Void load() throws AccessibilityException {
            // With ads disabled in settings nothing is submitted; otherwise the fetch runs only
            // when the selector judges the connection GOOD, since no callable is registered for
            // other qualities.
            if (isAdvertisingEnabled()) {
                new ConnectionClassSelector.Builder<Void>(getContext())
                        .addCallable(ConnectionQuality.GOOD, mLoadInternalAction)
                        .build().select();
            }

            return null;
        }

        @Override
        public int countOf() throws AccessibilityException {
            return 0;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return RequestInitiator.MANUAL;
        }

        /**
         * Creates fresh commands on each call, so repeated load() calls submit separate batches.
         */
        private Callable<Void> mLoadInternalAction = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                SingleCallback singleCommandCallback = new SingleCallback();
                BaseCommand<?, ?> localCmd = createLocalCmd();
                BaseCommand<?, ?> serverCmd = createServerCmd();
                // The local select is passed first and the server fetch second; each one's result
                // arrives separately at SingleCallback.
                BatchCommand batchCommand = new BatchCommand(localCmd, serverCmd);
                mDataManager.submitRequest(batchCommand, getCmdCompleteListener(), singleCommandCallback);
                return null;
            }
        };

        private class SingleCallback implements SingleCommandCallback {

            @Override
            public <T> void onSingleComplete(BaseCommand<?, T> command, T result) {
                // A local result is forwarded only if the select succeeded and returned a non-null
                // item; the cast to CommonResponse relies on SelectAdsContentCommand results
                // having that type.
                if (command instanceof SelectAdsContentCommand && AbstractDaoCommand.statusOK(result) && isLocalResultOk(result)) {
                    AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
                    AdvertisingContent<?> item = (AdvertisingContent<?>) response.getItem();
                    // if local result is last refreshed by time for BannersContent
                    if (!(item instanceof BannersContent) || isRefreshAllowed((BannersContent) item)) {
                        onPostOkResult(command, result);
                    }
                } else if (command instanceof GetNewAdvertisingChunkCmd && CommandStatusHelper.statusOK(result)) {
                    // On the server path, a chunk that is not BannersContent is forwarded without
                    // further checks.
                    AdvertisingContent content = ((CommandStatus.OK<AdvertisingContent>) result).getData();
                    // if folder and foreground refresh enabled
                    if (!(content instanceof BannersContent)
                            || isRefreshAllowed((BannersContent) content)
                            && ((BannersContent) content).getSettings().isForegroundReloadEnabled()) {
                        onPostOkResult(command, result);
                    }
                }
            }

            private <T> void onPostOkResult(BaseCommand<?, T> command, T result) {
                // Passes the result on to the callback set on this builder; for banner content,
                // isRefreshAllowed has already checked that this callback is non-null.
                getSingleCommandCallback().onSingleComplete(command, result);
            }

            /**
             * True when the settings were refreshed within the last hour, the current folder
             * permits ads, and a callback exists to receive the result.
             */
            private boolean isRefreshAllowed(BannersContent bannersContent) {
                AdvertisingSettingsImpl advertisingSettings = bannersContent.getSettings();
                return !isAdvertisingCacheExpired(advertisingSettings)
                        && isCurrentFolderAdsAllowed(advertisingSettings)
                        && getSingleCommandCallback() != null;
            }

            /**
             * A null item means nothing is stored locally, so the result is not forwarded.
             */
            private <T> boolean isLocalResultOk(T result) {
                AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
                Object item = response.getItem();
                return item != null;
            }

        }

        private boolean isCurrentFolderAdsAllowed(AdvertisingSettings settings) {
            // Asks the settings whether the folder currently open in the data manager may show
            // ads.
            return settings.isFolderAllowed(mDataManager.getCurrentFolderId());
        }

        private boolean isAdvertisingCacheExpired(AdvertisingSettings settings) {
            return isAdvertisingCacheExpired(settings.getLastRefresh());
        }

        private boolean isAdvertisingCacheExpired(long lastRefresh) {
            // Example: a lastRefresh 30 minutes ago gives 1,800,000 ms, which is not above
            // 3,600,000, so the cache is not expired; a lastRefresh of 0 counts as expired.
            return (System.currentTimeMillis() - lastRefresh) > ADVERTISING_CACHE_EXPIRED_TIMEOUT;
        }

        private boolean isAdvertisingEnabled() {
            return BaseSettingsActivity.isAdvertisingEnabled(getContext());
        }

        private BaseCommand<?, ?> createLocalCmd() {
            return mParams.createSelectCmd(getContext());
        }

        private BaseCommand<?, ?> createServerCmd() {
            return new GetNewAdvertisingChunkCmd(getContext(), mParams);
        }

    }

    /**
     * Opens the target of a banner click: it uses the URL the click command returned, or, when
     * that is null, a market link for the stored package name and logs the failure.
     */
    public static class AdsLinkCompleteListener implements CommandCompleteListener2 {

        private final static String PLAY_MARKET_NEW_PACKAGE_NAME = "com.android.vending";
        private final static String PLAY_MARKET_OLD_PACKAGE_NAME = "com.google.market";

        private final Context mContext;
        private final String mPackageName;

        public AdsLinkCompleteListener(Context context, String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            // Only BannerClickCommand results are acted on; any other command is ignored.
            if (command instanceof BannerClickCommand) {
                String result = (String) ((BannerClickCommand) command).getResult();

                // A non-null result is treated as the redirect URL and opened directly, which
                // skips the fallback below.
                if (result != null) {
                    Intent marketIntent = createMarketIntent(result);
                    BaseAdmanService.startActivitySafely(mContext.getApplicationContext(), marketIntent);
                    return;
                }

            }

            // Reached for a click command only when it returned null.
            if (command instanceof BannerClickCommand) {
                onBannerTrackingRedirectFailed();
            }
        }

        /**
         * Fallback path: opens the market page for mPackageName and logs a
         * MessageList_Banner_Error event with Error set to TrackingRedirectFailed.
         */
        @Analytics
        private void onBannerTrackingRedirectFailed() {

            String packageName = mPackageName;

            Intent marketIntent = createMarketIntent(getMarketLink(mContext, packageName));

            BaseAdmanService.startActivitySafely(mContext.getApplicationContext(), marketIntent);

            Context context = getContext();

            Map<String, String> params = new LinkedHashMap<>();
            params.put("Error", String.valueOf("TrackingRedirectFailed"));
            // A NullContextWrapper context skips analytics logging; the market intent has already
            // been started above.
            if(!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("MessageList_Banner_Error", params);
            }
        }

        private static Intent createMarketIntent(String result) {
            // NEW_TASK is needed because the activity is started from the application context,
            // which is not an Activity.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(result))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /**
         * Public entry for building the same market intent without a click command.
         */
        public static Intent getMarketIntent(Context context, String packageName) {
            String marketLink = getMarketLink(context, packageName);
            return createMarketIntent(marketLink);
        }

        private static String getMarketLink(Context context, String packageName) {
            String marketLink;

            // A failed package lookup counts as not installed through onErrorReturn(false).
            boolean accounts = PackageRequests.createPackageRequests(context).isPackageInstalled(PLAY_MARKET_NEW_PACKAGE_NAME, 0)
                    .onErrorReturn(false).get();
            // the old market is only queried when the new one is missing
            boolean markets = !accounts && PackageRequests.createPackageRequests(context).isPackageInstalled(PLAY_MARKET_OLD_PACKAGE_NAME, 0)
                    .onErrorReturn(false).get();

            // Either market package selects the native link template; with neither installed, the
            // web template is used.
            int playMarketTemplate = accounts
                    ? R.string.play_market_native_link_template //New Market
                    : markets
                    ? R.string.play_market_native_link_template /*oldPkg*/
                    : R.string.play_market_web_link_template;


            // The template is used as a format string, and String.format puts the package name
            // into its placeholder.
            marketLink = concatMarketLinkAndPackageName(context.getString(playMarketTemplate), packageName);
            return marketLink;
        }

        private static String concatMarketLinkAndPackageName(String playMarketTemplate, String packageName) {
            return String.format(playMarketTemplate, packageName);
        }

        protected Context getContext() {
            return mContext;
        }
    }

    /**
     * Records user actions on a set of banners as statistic rows keyed by provider ids and the
     * location given at construction; each method returns this for chaining.
     */
    private class AdsTrackerImpl extends AbstractAdsTrackerImpl<AdsTrackerImpl> {

        /**
         * Both constructors fill the id list, but only the AdsProvider constructor fills
         * mAdsProviders.
         */
        private final List<Long> mAdsProvidersIds = new ArrayList<>();
        private final List<AdsProvider> mAdsProviders = new ArrayList<>();

        private final Advertising.Location mContentType;

        public AdsTrackerImpl(Context context, CommonDataManager dataManager, Advertising.Location contentType, Long... bannerIds) {
            super(context, dataManager);

            mAdsProvidersIds.addAll(Arrays.asList(bannerIds));
            mContentType = contentType;
        }

        public AdsTrackerImpl(Context context, CommonDataManager dataManager, Advertising.Location contentType, AdsProvider... banners) {
            super(context, dataManager);

            mAdsProviders.addAll(Arrays.asList(banners));
            mContentType = contentType;
            // Derives the ids from the providers, so both constructors leave the id list
            // populated.
            initBannersIds();
        }

        private void initBannersIds() {
            for (AdsProvider banner : mAdsProviders) {
                mAdsProvidersIds.add(banner.getId());
            }
        }

        @Override
        public AdsTrackerImpl open() {
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction.Open(mAdsProvidersIds));
            return this;
        }

        @Override
        public AdsTrackerImpl showOnScroll() {
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.SHOWNONSCROLL));
            return this;
        }

        /**
         * Several providers can share one banner; the set, deduplicating by the banner's equals,
         * makes each banner get stamped and marked invisible once.
         */
        private Set<AdvertisingBanner> getUniqueBanners() {
            Set<AdvertisingBanner> banners = new HashSet<>();
            for (AdsProvider banner : mAdsProviders) {
                banners.add(banner.getBanner());
            }
            return banners;
        }

        @Override
        public AdsTrackerImpl close() {
            Set<AdvertisingBanner> banners = getUniqueBanners();
            for (AdvertisingBanner banner : banners) {
                // Each distinct banner gets the close time and its own MarkBannerInvisibleCmd; the
                // CLOSEDBYUSER statistic is then recorded once for all ids.
                banner.setCloseTimestamp(System.currentTimeMillis());
                MarkBannerInvisibleCmd cmd = new MarkBannerInvisibleCmd(mDataManager.getApplicationContext(), banner);
                mDataManager.submitRequest(cmd, getCmdCompleteListener());
            }
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.CLOSEDBYUSER));
            return this;
        }

        @Override
        public AdsTrackerImpl externalProviderError() {
            insertAdsStatistic(new BaseSelectStatisticRule.ExternalProviderError());
            return this;
        }

        @Override
        public AdsTrackerImpl injectError(int code) {
            insertAdsStatistic(new BaseSelectStatisticRule.InjectFail(code));
            return this;
        }

        protected void insertAdsStatistic(SelectStatisticRule<AdvertisingUrl, BannersContent> rule) {
            InsertAdsStatisticCommand insertAdsStatisticCommand = new InsertAdsStatisticCommand(mDataManager.getApplicationContext(),
                    mContentType, rule);
            // Submitted with a null completion listener, so the tracker does not wait for or
            // inspect the insert's result.
            mDataManager.submitRequest(insertAdsStatisticCommand, null);
        }

        @Override
        public AdsTrackerImpl requestSync() {
            MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
            // With no profile loaded, no sync is requested.
            if (profile != null) {
                Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
                Bundle bundle = new Bundle();
                // The manual and expedited extras ask the Android sync framework to run the
                // advertising sync now rather than on its schedule.
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                mDataManager.requestSync(account, "gmail.google.mail.app.content.advertising", bundle);
            }
            return this;
        }
    }
    /**
     * Base for ad trackers; it adds nothing beyond ActionBuilderImpl and fixes the self type T
     * used for chaining.
     */
    public abstract static class AbstractAdsTrackerImpl<T extends AbstractAdsTrackerImpl<?>> extends ActionBuilderImpl<T> implements AdsTracker<T> {

        public AbstractAdsTrackerImpl(Context context, CommonDataManager dataManager) {
            super(context, dataManager);
        }
    }
}
