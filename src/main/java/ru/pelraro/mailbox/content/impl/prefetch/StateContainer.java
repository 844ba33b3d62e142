package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Holds the stack of prefetch states: the top one is active, a state pushed on top returns to the
 * one below when it ends.
 */
public interface StateContainer extends PrefetcherEnvironment {

    /**
     * Whether the current folder lists threads or single messages.
     */
    enum Mode {
        THREAD,
        MAIL
    }

    /**
     * Replaces the top state.
     */
    void nextState(PrefetcherState state);

    /**
     * Ends the top state and returns to the one below (idle at the bottom).
     */
    void nextState(MailboxContext context);

    void pushState(PrefetcherState state);
}
