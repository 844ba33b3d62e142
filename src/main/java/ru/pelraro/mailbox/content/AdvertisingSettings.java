package ru.pelraro.mailbox.content;

/**
 * Where banners go into a mail list and when they are fetched again.
 */
public interface AdvertisingSettings {

    /**
     * The list position of the first banner.
     */
    int getFirstPosition();

    /**
     * The number of messages between two banners.
     */
    int getInterval();

    boolean isFolderAllowed(long folderId);

    boolean isForegroundReloadEnabled();

    /**
     * When the banners were fetched, in milliseconds.
     */
    long getLastRefresh();

    /**
     * How long fetched banners stay valid, in seconds.
     */
    int getBannerTtl();

    /**
     * How many messages ahead of the visible ones banners are loaded; 0 for all of the list.
     */
    int getPrefetchDistance();
}
