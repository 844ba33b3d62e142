/*
 * Caches ConfigurationContent by Long id and notifies observers of the configuration content URI
 * after every put or update. clear is overridden with an empty body, so calls to it leave all
 * entries in place.
 */
package ru.pelraro.mailbox.content.cache;

import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class ConfigurationContentCache extends SimpleCacheImpl<ConfigurationContent, Long> {

    public ConfigurationContentCache(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable);
    }

    @Override
    public void clear() {

    }

    @Override
    public void put(Long aLong, ConfigurationContent item) {
        super.put(aLong, item);
        // The notification follows the store, so an observer reacting to it reads the new value.
        notifyResourceChanged(ConfigurationContent.getContentUri());
    }

    @Override
    public void update(ConfigurationContent item) {
        super.update(item);
        notifyResourceChanged(ConfigurationContent.getContentUri());
    }
}
