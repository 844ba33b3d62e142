package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Receives an advertising banner once it has loaded.
 */
public interface AdBannerListener {

    void onBannerLoaded(AdvertisingBanner banner);
}
