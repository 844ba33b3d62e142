package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;

/**
 * Loads the ads of a location and tracks what the user does with them.
 */
public interface AdsManager extends EntityManager<AdvertisingContent<?>, SelectAdsContentCommand.Params<?>> {

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location, AdsProvider... providers);

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location, Long... bannerIds);
}
