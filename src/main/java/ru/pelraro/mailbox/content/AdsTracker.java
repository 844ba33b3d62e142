package ru.pelraro.mailbox.content;

/**
 * Records what happened to ads shown at one location (opened, shown, closed, failed) as ad
 * statistics, and can ask for fresh ads.
 */
public interface AdsTracker<T extends AdsTracker<?>> extends ActionBuilder<T> {

    T open();

    T showOnScroll();

    T close();

    T externalProviderError();

    T injectError(int code);

    T requestSync();
}
