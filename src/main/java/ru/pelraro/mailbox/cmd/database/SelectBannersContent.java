/*
 * Loads banner advertising content for a location and prepares it for display in three steps.
 * First the inherited prepareContent runs. Next, banners whose close timeout has run out get their
 * close timestamp cleared in the database. Finally, providers that cannot be shown are stripped,
 * and banners left without providers are removed from the in-memory content. The timestamp reset
 * writes through the AdvertisingBanner DAO, while filtering only changes the lists held by the
 * content object.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.util.bitmapfun.upgrade.PackageUtils;

public class SelectBannersContent extends SelectAdsContentCommand<BannersContent> {

    public static class Params extends SelectAdsContentCommand.Params<BannersContent> {

        /**
         * Fixes the ad type to BANNERS, so only the location varies between instances.
         */
        public Params(Advertising.Location location) {
            super(Advertising.Type.BANNERS, location);
        }

        @Override
        public SelectAdsContentCommand<BannersContent> createSelectCmd(Context context) {
            return new SelectBannersContent(context, this);
        }
    }

    public SelectBannersContent(Context context, SelectBannersContent.Params params) {
        super(context, params);
    }

    /**
     * A banner counts as expired once the current time reaches its close timestamp (in
     * milliseconds) plus the settings' close timeout (in seconds). With a timeout of 3600 and a
     * timestamp of 1,000,000, the banner is reset from 3,601,000 ms on. Each reset is written back
     * at once via update.
     */
    private void resetExpiredCloseTimestamps(BannersContent content) throws SQLException {
        long defaultExpiredInSeconds = content.getSettings().getCloseTimeout();
        for (AdvertisingBanner banner : content.getBanners()) {
            long expiredTime = 1000L * defaultExpiredInSeconds + banner.getCloseTimestamp();
            if (System.currentTimeMillis() >= expiredTime) {
                banner.setCloseTimestamp(0L);
                getDao(AdvertisingBanner.class).update(banner);
            }
        }
    }

    @Override
    void prepareContent(BannersContent content) throws SQLException {
        super.prepareContent(content);
        // Runs before filtering, so banners that filtering later drops still get their expired
        // timestamps saved.
        resetExpiredCloseTimestamps(content);
        filterBanners(content);
    }

    private BannersContent filterBanners(BannersContent content) {
        // Statistics and banners are copied into ArrayLists before any removal, so the iterator
        // below removes from a plain list rather than from the collections the content first held.
        content.setStatistics(new ArrayList<>(content.getStatistics()));
        content.setAdvertisingBanners(new ArrayList<>(content.getBanners()));
        Iterator<AdvertisingBanner> bannerIterator = content.getBanners().iterator();
        while (bannerIterator.hasNext()) {
            AdvertisingBanner banner = bannerIterator.next();
            banner.setStatistics(new ArrayList<>(banner.getStatistics()));
            Collection<AdsProvider> adsProviders = banner.getAdsProviders();
            List<AdsProvider> filteredProviders = new ArrayList<>();
            banner.setAdsProviders(filteredProviders);
            for (AdsProvider adsProvider : adsProviders) {
                // Facebook providers are kept only when PackageUtils.isFacebookInstalled reports
                // true. A skipped provider also skips the statistic copy below.
                if (adsProvider.getType().equals(AdsProvider.Type.FACEBOOK) && !PackageUtils.isFacebookInstalled(getContext())) {
                    continue;
                }
                filteredProviders.add(adsProvider);
                adsProvider.setStatistic(new ArrayList<>(adsProvider.getStatistic()));
            }
            // banners left without any provider are dropped
            if (banner.getAdsProviders().isEmpty()) {
                bannerIterator.remove();
            }
        }
        return content;
    }

}
