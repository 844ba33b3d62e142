package ru.pelraro.mailbox.content;

/**
 * An entity known by an id that comes from outside the database (the server id of a message, a
 * folder, a thread); mergers and caches match entities by it.
 */
public interface Identifier<ID> {

    ID getId();

    void setId(ID id);
}
