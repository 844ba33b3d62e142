package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

/**
 * Tells the registered {@link ResourceObserver}s that the content behind a content URI changed or
 * became invalid; an observer hears of the URIs whose content type it watches.
 */
public interface ResourceObservable {

    void registerObserver(ResourceObserver observer);

    void unregisterObserver(ResourceObserver observer);

    void notifyResourceChanged(Uri resource);

    void notifyResourceInvalidated(Uri resource);
}
