/*
 * Writes a downloaded BannersContent, held in the command params, into the local database through
 * ORMLite DAOs. The base class's untyped persistContent and updateContent hooks are narrowed here
 * to BannersContent. Both paths save the advertising settings and the content-level statistics as
 * new objects copied from the params. Both then run a ContentMerger over the params' banners,
 * whose delegate writes each banner together with its statistics and providers. The same delegate
 * can also wipe all of the content's stored banners along with their dependent rows.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateBanners")
public class UpdateBanners extends UpdatePubNativeResultCommand {

    @Override
    protected AdvertisingContent createAdvertisingContent() {
        return createContent();
    }

    // Entry points of the base class, forwarded to the banner-typed versions below
    @Override
    protected void persistContent(Dao baseDao, AdvertisingContent entity) throws SQLException {
        // The cast through Dao<?, ?> only satisfies the compiler; generic types are not checked at
        // runtime.
        persistContent((Dao<BannersContent, Long>) (Dao<?, ?>) baseDao, (BannersContent) entity);
    }

    @Override
    protected void updateContent(Dao baseDao, AdvertisingContent entity, AdvertisingContent updated) throws SQLException {
        updateContent((Dao<BannersContent, Long>) (Dao<?, ?>) baseDao, (BannersContent) entity, (BannersContent) updated);
    }

    public UpdateBanners(Context context, BannersContent params) {
        super(context, params);
    }

    protected BannersContent createContent() {
        return new BannersContent();
    }

    /**
     * Fixes both boolean options of ContentMerger to true and otherwise only binds the delegate.
     */
    static class BannerMerger extends ContentMerger<AdvertisingBanner> {
        public BannerMerger(ContentMergerDelegate<AdvertisingBanner> delegate) {
            super(true, true, delegate);
        }
    }

     /**
      * Adapts DbMergerDelegate's Identifier-typed callbacks to AdvertisingBanner. It also keeps
      * the extra DAOs needed to write and delete a banner's statistics and providers. The content
      * field scopes every query to rows whose content column is this BannersContent.
      */
     static class BannerMergerDelegate extends DbMergerDelegate {
        private final Dao<BannersContent, Long> contentDao;
        private final Dao<AdsStatistic, Integer> statisticDao;
        private final BannersContent content;
        private Dao<AdsProvider, Integer> providerDao;

        public BannerMergerDelegate(BannersContent content, Dao<BannersContent, Long> dao, Dao<AdvertisingBanner, Integer> bannerDao, Dao<AdsStatistic, Integer> statisticDao,
                                    Dao<AdsProvider, Integer> providerDao) {
            super(bannerDao);
            contentDao = dao;
            this.statisticDao = statisticDao;
            this.content = content;
            this.providerDao = providerDao;
        }

        @Override
        public boolean hasElement(Identifier identifier) {
            return acceptsBanner((AdvertisingBanner) identifier);
        }

        @Override
        public void mapFrom(Object src, Object dst) {
            copyBanner((AdvertisingBanner) src, (AdvertisingBanner) dst);
        }

        @Override
        public void onElementAdded(Identifier identifier, int rawPos) {
            addBanner((AdvertisingBanner) identifier, rawPos);
        }

        @Override
        public void onElementChanged(Identifier old, Identifier obtained, int rawPos) {
            onBannerChanged((AdvertisingBanner) old, (AdvertisingBanner) obtained, rawPos);
        }

        @Override
        protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder builder, Identifier top, Identifier bottom,
                                                               List abandonedIdentifiers) throws SQLException {
            return buildRangeQuery(builder, (AdvertisingBanner) top, (AdvertisingBanner) bottom, abandonedIdentifiers);
        }

        @Override
        public int removeBottom(Identifier identifier) {
            return skipBottomBanner((AdvertisingBanner) identifier);
        }

        @Override
        public int removeTop(Identifier identifier) {
            return deleteContentBanners((AdvertisingBanner) identifier);
        }

        /**
         * Ignores top, bottom and abandonedIdentifiers: the range is always every banner of this
         * content, in ascending id order.
         */
        protected PreparedQuery<AdvertisingBanner> buildRangeQuery(QueryBuilder<AdvertisingBanner, Integer> builder, AdvertisingBanner top, AdvertisingBanner bottom,
                                                                   List<AdvertisingBanner> abandonedIdentifiers) throws SQLException {
            return builder.orderBy("id", true).where().eq("content", content).prepare();
        }

        /**
         * Accepts every banner, so hasElement answers true for any identifier.
         */
        public boolean acceptsBanner(AdvertisingBanner obtained) {
            return true;
        }

        public void onBannerChanged(AdvertisingBanner old, AdvertisingBanner obtained, int rawPos) {
            super.onElementChanged(old, obtained, rawPos);
        }

        public void copyBanner(AdvertisingBanner src, AdvertisingBanner dst) {
            dst.mapFrom(src, dst);
        }

        /**
         * Reached through removeTop, and ignores its argument: it removes every banner of this
         * content. Statistics attached to banners, statistics attached to their providers, and the
         * providers themselves are collected first. They are deleted before the banners, so no
         * dependent rows are left referring to removed banners. The content is then refreshed from
         * the database so its state matches.
         */
        public int deleteContentBanners(AdvertisingBanner partner) {
            int removed = 0;
            try {
                List<AdvertisingBanner> allBanners = getDao().queryBuilder().orderBy("id", true).where().eq("content", content).query();
                List<AdsStatistic> allStatistics = new ArrayList<AdsStatistic>();
                List<AdsProvider> allProviders = new ArrayList<AdsProvider>();
                //delete all banners
                for (AdvertisingBanner item : allBanners){
                    allProviders.addAll(item.getAdsProviders());
                    allStatistics.addAll(item.getStatistics());
                    for (AdsProvider provider : item.getAdsProviders()){
                        allStatistics.addAll(provider.getStatistic());
                    }
                }
                statisticDao.delete(allStatistics);
                providerDao.delete(allProviders);
                removed += getDao().delete(allBanners );
                contentDao.refresh(content);
            } catch (SQLException e) {
                // Any SQL failure reports zero removed, even if some of the deletes had already
                // gone through.
                removed = 0;
            }
            // mRemoved is the delegate's running total kept by the base class; it grows by this
            // call's count.
            mRemoved += removed;
            return removed;
        }

        /**
         * Never removes banners from the bottom, and always reports 0.
         */
        public int skipBottomBanner(AdvertisingBanner partner) {
            return 0;
        }

        /**
         * Inserts a copy of the obtained banner, not the obtained object itself. The copy is
         * linked to this content both in the in-memory collection and through its own content
         * reference. The banner is saved before its statistics and providers, because their copies
         * refer to it. SQL failures are rethrown as IllegalStateException out of the merge.
         */
        public void addBanner(AdvertisingBanner obtained, int rawPos) {
            try {
                AdvertisingBanner newBanner = new AdvertisingBanner();
                newBanner.mapFrom(obtained, newBanner);
                Collection<AdvertisingBanner> banners = content.getBanners();
                newBanner.setBannersContent(content);
                banners.add(newBanner);
                getDao().createOrUpdate(newBanner);
                saveBannerStatistics(newBanner, obtained.getStatistics());
                saveBannerProviders(newBanner, obtained.getAdsProviders());
                mAdded++;
            } catch (SQLException e) {
                throw new IllegalStateException("Can't update element", e);
            }
        }

        /**
         * Saves a fresh copy of each statistic, linked to the new banner. The banner's collection
         * is then replaced with those copies, so in memory it holds the stored objects.
         */
        private void saveBannerStatistics(AdvertisingBanner banner, Collection<AdsStatistic> src) throws SQLException {
            Collection<AdsStatistic> localStats = new ArrayList<AdsStatistic>();
            for (AdsStatistic stat : src) {
                AdsStatistic localStat = cloneStatistic(stat);
                localStat.setBanner(banner);
                localStats.add(localStat);
                statisticDao.createOrUpdate(localStat);
            }
            banner.setStatistics(localStats);
        }

        /**
         * Each provider copy is saved before its statistics, because every statistic copy refers
         * to the saved provider. These statistics are linked to the provider only, not directly to
         * the banner.
         */
        private void saveBannerProviders(AdvertisingBanner banner, Collection<AdsProvider> src) throws SQLException {
            Collection<AdsProvider> localProviders = new ArrayList<AdsProvider>();
            for (AdsProvider adsProvider : src) {
                AdsProvider localAdsProvider = new AdsProvider();
                localAdsProvider.mapFrom(adsProvider, localAdsProvider);
                localAdsProvider.setBanner(banner);

                providerDao.createOrUpdate(localAdsProvider);
                localProviders.add(localAdsProvider);

                Collection<AdsStatistic> localStats = new ArrayList<AdsStatistic>();
                for (AdsStatistic stat : adsProvider.getStatistic()) {
                    AdsStatistic localStat = cloneStatistic(stat);
                    localStat.setAdsProvider(localAdsProvider);
                    localStats.add(localStat);
                    statisticDao.createOrUpdate(localStat);
                }
                localAdsProvider.setStatistic(localStats);
            }
            banner.setAdsProviders(localProviders);
        }

        @NonNull
        private AdsStatistic cloneStatistic(AdsStatistic stat) {
            // Copies the fields into a new AdsStatistic, so each stored row is a separate object
            // from the downloaded one.
            AdsStatistic localStat = new AdsStatistic();
            localStat.mapFrom(stat, localStat);
            return localStat;
        }
    }

    /**
     * New-content path. Settings are created and linked before the base class persists the
     * content. Content statistics are saved after it. Banners are merged last, using the banner
     * DAO and this content DAO.
     */
    protected void persistContent(Dao<BannersContent, Long> dao, BannersContent content) throws SQLException {
        saveSettings(content);
        super.persistContent(dao, content);
        saveStatistics(content);
        mergeBanners(content, getDao(AdvertisingBanner.class), dao);
    }

    private void saveSettings(BannersContent content) throws SQLException {
        // A brand-new settings object is always made for new content and filled from the params'
        // settings.
        AdvertisingSettingsImpl localSettings = new AdvertisingSettingsImpl();
        content.setAdvertisingSettings(localSettings);
        mergeSettings(content, localSettings, ((BannersContent) getParams()).getSettings());
    }

    private void mergeSettings(BannersContent content, AdvertisingSettingsImpl localSettings, AdvertisingSettingsImpl updatedSettings) throws SQLException {
        localSettings.setBannersContent(content);
        localSettings.mapFrom(updatedSettings, localSettings);
        // createOrUpdate inserts the settings when their id is absent from the table and updates
        // the row otherwise.
        getDao(AdvertisingSettingsImpl.class).createOrUpdate(localSettings);
    }

    private void saveStatistics(BannersContent content) throws SQLException {
        // Reads the statistics from the command params, not from the content argument, so the
        // update path also attaches the downloaded statistics to the stored content. The list is
        // presized to the params' statistic count.
        Collection<AdsStatistic> localStats = new ArrayList<AdsStatistic>(((BannersContent) getParams()).getStatistics().size());
        for (AdsStatistic stat : ((BannersContent) getParams()).getStatistics()) {
            AdsStatistic localStat = new AdsStatistic();
            localStats.add(localStat);
            saveStatistic(content, stat, localStat);
        }
        content.setStatistics(localStats);
    }

    private void saveStatistic(BannersContent content, AdsStatistic stat, AdsStatistic localStat) throws SQLException {
        // The content link is set before the fields are copied from the downloaded statistic.
        localStat.setBannersContent(content);
        localStat.mapFrom(stat, localStat);
        getDao(AdsStatistic.class).createOrUpdate(localStat);
    }

    private boolean mergeBanners(BannersContent content, Dao<AdvertisingBanner, Integer> dao, Dao<BannersContent, Long> contentDao) {
        ContentMerger<AdvertisingBanner> merger = createBannerMerger(content, dao, contentDao);
        // The merger works on a copy of the params' banner list, so changes to that list do not
        // touch the params' own collection. Both callers ignore the boolean result.
        List<AdvertisingBanner> list = new ArrayList<AdvertisingBanner>(((BannersContent) getParams()).getBanners());
        return merger.merge(list);
    }

    protected ContentMerger<AdvertisingBanner> createBannerMerger(BannersContent content, Dao<AdvertisingBanner, Integer> dao, Dao<BannersContent, Long> contentDao) {
        Dao<AdsStatistic, Integer> statisticDao = getDao(AdsStatistic.class);
        Dao<AdsProvider, Integer> providerDao = getDao(AdsProvider.class);
        // The content DAO goes second and the banner DAO third, matching the delegate
        // constructor's parameter order.
        ContentMerger.ContentMergerDelegate<AdvertisingBanner> delegate = new BannerMergerDelegate(content, contentDao, dao, statisticDao, providerDao);
        return new BannerMerger(delegate);
    }

    /**
     * Update path for content that is already stored. Settings are merged into the stored settings
     * object rather than a new one, and then the base update runs. All stored content-level
     * statistics are deleted and replaced with fresh copies from the params. Banners are merged
     * last against the stored content.
     */
    protected void updateContent(Dao<BannersContent, Long> baseDao, BannersContent dbContent, BannersContent params) throws SQLException {
        mergeSettings(dbContent, dbContent.getSettings(), params.getSettings());
        super.updateContent(baseDao, dbContent, params);
        Collection<AdsStatistic> statistic = dbContent.getStatistics();
        getDao(AdsStatistic.class).delete(statistic);
        saveStatistics(dbContent);
        mergeBanners(dbContent, getDao(AdvertisingBanner.class), baseDao);
    }
}
