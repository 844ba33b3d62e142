/*
 * Adds a retry delay and a retry flag to a key/value source.
 */
package ru.pelraro.mailbox.cmd.server;

public interface TimedKeyValueSource<T, V> extends KeyValueSource<T, V> {

    long getRetryDelay();

    boolean isRetryable();
}
