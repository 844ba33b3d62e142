package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The threads of a folder.
 */
public class ThreadsManagerFactory implements EntityManagerFactory<MailThreadRepresentation, Long> {

    private static final long serialVersionUID = -812466361271004530L;

    @Override
    public EntityManager<MailThreadRepresentation, Long> create(CommonDataManager dataManager) {
        return dataManager.getThreadsLoader();
    }
}
