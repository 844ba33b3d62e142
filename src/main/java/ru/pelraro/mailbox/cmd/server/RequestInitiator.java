package ru.pelraro.mailbox.cmd.server;

/**
 * Who started a request: the user by hand, the ordinary flow of a screen, or a background job.
 * Commands pick their queue priority and request mode from it.
 */
public enum RequestInitiator {
    STANDARD,
    MANUAL,
    BACKGROUND
}
