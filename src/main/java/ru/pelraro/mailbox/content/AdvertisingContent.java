package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.Collection;

/**
 * The ads of one location and kind as the server sent them (banners for the lists, or an
 * interstitial), with the statistic URLs to call for what happens to them. A location has at most
 * one stored content of each kind.
 */
public interface AdvertisingContent<T> extends Serializable, Identifier<Long>, EntityMapper<T> {

    Advertising.Type getType();

    Advertising.Location getLocation();

    Collection<AdsStatistic> getStatistics();
}
