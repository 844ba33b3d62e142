package ru.pelraro.mailbox.content.cache;

/**
 * An in-memory store of entities of one type, keyed by their row id. Observers of the entity's
 * content are told of changes; lockNotification holds the notices back until
 * unLockNotification, so a batch of changes is reported once.
 */
public interface Cache<T, ID> {

    void put(ID key, T item);

    T get(ID key);

    void remove(ID key);

    void clear();

    int size();

    /**
     * The item changed in place; indexes and observers are brought up to date.
     */
    void update(T item);

    void lockNotification();

    void unLockNotification();
}
