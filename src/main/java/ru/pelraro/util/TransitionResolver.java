package ru.pelraro.util;

import android.content.Context;

/**
 * Hands the event that opens a message from the list to the reader screen: the event is kept in
 * the {@link DetachableRegistry}, and its id travels in the reader's intent, where the reader
 * takes the event to show the message without loading it again.
 */
public final class TransitionResolver {
    private final DetachableRegistry mRegistry;

    private TransitionResolver(DetachableRegistry registry) {
        mRegistry = registry;
    }

    public static TransitionResolver from(Context context) {
        return new TransitionResolver(DetachableRegistry.getInstance(context));
    }

    /**
     * @return the id of the transition that carries the event.
     */
    public int getTransitionType(Object event) {
        return mRegistry.register(event);
    }
}
