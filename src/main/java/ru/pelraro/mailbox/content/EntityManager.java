package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Loads the entities of one kind held by a container (the messages of a folder or thread, the
 * threads of a folder, the results of a search): from the caches at once, or from the server.
 */
public interface EntityManager<T, ID> {

    /**
     * One load, set up with the access checks and listeners of {@link ActionBuilder} and run by
     * {@link #load()} once the checks pass.
     */
    interface EntityLoader<R, B extends EntityLoader<R, ?>> extends ActionBuilder<B> {

        B limit(int limit);

        B requestInitiator(RequestInitiator initiator);

        RequestInitiator getRequestInitiator();

        R load() throws AccessibilityException;

        /**
         * The number of entities the container holds, as far as known.
         */
        int countOf() throws AccessibilityException;
    }

    /**
     * Reads the cached entities of the container.
     */
    EntityLoader<List<T>, ?> getFromCache(ID containerId) throws AccessibilityException;

    /**
     * Reads the first page again from the database and the server.
     */
    EntityLoader<Void, ?> refresh(ID containerId);

    /**
     * Loads the next page, from the given position on.
     */
    EntityLoader<Void, ?> getMore(ID containerId, int offset);
}
