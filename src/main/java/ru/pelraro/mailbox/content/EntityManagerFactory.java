package ru.pelraro.mailbox.content;

import java.io.Serializable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Picks the entity manager of one kind of list from the data manager; kept by the list's access
 * events, so it is serializable.
 */
public interface EntityManagerFactory<T, ID> extends Serializable {

    EntityManager<T, ID> create(CommonDataManager dataManager);
}
