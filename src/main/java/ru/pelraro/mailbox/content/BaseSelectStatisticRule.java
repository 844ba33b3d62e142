package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rules that pick the statistic URLs of an ad event from the banner content of a location:
 * URLs of banners and providers for what the user did to them, URLs of the whole content for
 * failures.
 */
public abstract class BaseSelectStatisticRule implements SelectStatisticRule<AdvertisingUrl, BannersContent> {

    private static final long serialVersionUID = -4870134658402914316L;

    protected static void collect(Collection<AdsStatistic> statistics, AdsStatistic.ActionType type, Set<AdvertisingUrl> result) {
        if (statistics != null) {
            for (AdsStatistic statistic : statistics) {
                if (statistic.getActionType() == type && statistic.getUrl() != null) {
                    result.add(new AdvertisingUrl(statistic.getUrl()));
                }
            }
        }
    }

    /**
     * The URLs of an event of the given banners: their own and those of the providers shown. The
     * ids may name providers or banners.
     */
    public static class BannersAction extends BaseSelectStatisticRule {

        private static final long serialVersionUID = 6019224373851227419L;

        private final Set<Long> mIds;
        private final AdsStatistic.ActionType mActionType;

        public BannersAction(Collection<Long> ids, AdsStatistic.ActionType actionType) {
            mIds = new HashSet<Long>(ids);
            mActionType = actionType;
        }

        @Override
        public Collection<AdvertisingUrl> apply(BannersContent content) {
            Set<AdvertisingUrl> result = new LinkedHashSet<AdvertisingUrl>();
            if (content.getBanners() == null) {
                return result;
            }
            for (AdvertisingBanner banner : content.getBanners()) {
                boolean bannerMatched = mIds.contains(banner.getId());
                for (AdsProvider provider : banner.getAdsProviders()) {
                    if (bannerMatched || mIds.contains(provider.getId())) {
                        bannerMatched = true;
                        collect(provider.getStatistic(), mActionType, result);
                    }
                }
                if (bannerMatched) {
                    collect(banner.getStatistics(), mActionType, result);
                }
            }
            return new ArrayList<AdvertisingUrl>(result);
        }

        /**
         * The user opened (clicked) the banners.
         */
        public static class Open extends BannersAction {

            private static final long serialVersionUID = -7071284659136545110L;

            public Open(Collection<Long> ids) {
                super(ids, AdsStatistic.ActionType.CLICK);
            }
        }
    }

    /**
     * An ad network failed to give an ad for the location.
     */
    public static class ExternalProviderError extends BaseSelectStatisticRule {

        private static final long serialVersionUID = 4476430127713519063L;

        @Override
        public Collection<AdvertisingUrl> apply(BannersContent content) {
            Set<AdvertisingUrl> result = new LinkedHashSet<AdvertisingUrl>();
            collect(content.getStatistics(), AdsStatistic.ActionType.EXTERNAL_PROVIDER_ERROR, result);
            return new ArrayList<AdvertisingUrl>(result);
        }
    }

    /**
     * A list had too few messages to take banners; the code is the number it had.
     */
    public static class InjectFail extends BaseSelectStatisticRule {

        private static final long serialVersionUID = 2158329458806493102L;

        private final int mCode;

        public InjectFail(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        @Override
        public Collection<AdvertisingUrl> apply(BannersContent content) {
            Set<AdvertisingUrl> result = new LinkedHashSet<AdvertisingUrl>();
            collect(content.getStatistics(), AdsStatistic.ActionType.INJECT_MIN_LETTER_ERROR, result);
            return new ArrayList<AdvertisingUrl>(result);
        }
    }
}
