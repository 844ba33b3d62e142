package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Told when an advertising banner is closed by the user.
 */
public interface AdBannerListener {

    void closeBanner(AdvertisingBanner banner);
}
