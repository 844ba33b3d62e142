package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * The resource values the server configuration overrides, by resource name, with the observers
 * waiting for a drawable to load.
 */
public interface ResourceMemcache {

    /**
     * The value for the configuration, or null when the server gave none.
     */
    String getString(String resourceName, Configuration configuration);

    String getDrawable(String resourceName, Configuration configuration);

    /**
     * @return the resource name the entry was filed under
     */
    String putString(StringResEntry entry);

    String putDrawable(DrawableResEntry entry);

    void addObserver(String resourceName, MailResources.ResourceLoadingObserver observer);

    void removeObserver(String resourceName, MailResources.ResourceLoadingObserver observer);

    void notifyAllObservers();

    void invalidate();
}
