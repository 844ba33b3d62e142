package ru.pelraro.mailbox.content;

/**
 * A server value of an app resource (a string or a drawable URL) for some device configuration.
 */
public interface ResEntry {

    /**
     * 0 for an entry bound to a full configuration, 1 for a general one.
     */
    int getWeight();
}
