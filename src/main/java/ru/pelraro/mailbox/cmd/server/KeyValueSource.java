/*
 * Gives a source's keys and its values as two separate collections.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;

public interface KeyValueSource<T, V> {

    Collection<T> getKeys();

    Collection<V> getValues();
}
