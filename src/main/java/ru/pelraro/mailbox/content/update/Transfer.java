/*
 * Strategy that copies data from one source into one target and returns a result.
 */
package ru.pelraro.mailbox.content.update;

public interface Transfer<V, P> {
    public V transfer(P from, P to);
}
