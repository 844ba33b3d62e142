package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Grouping of the enums that describe where an ad is shown and what kind it is.
 */
public interface Advertising {
    public static enum Location implements Serializable {
        FOLDER,
        THREAD,
        SPLASH,
        READ,
        SEND
    }

    /**
     * Kind of ad request: a banner list or a full-screen interstitial.
     */
    public static enum Type implements Serializable {
        BANNERS,
        INTERSTITIAL;
    }
}
