package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The messages of a thread, by thread id.
 */
public class ThreadMessagesManagerFactory implements EntityManagerFactory<MailMessage, String> {

    private static final long serialVersionUID = 2609386541744513542L;

    @Override
    public EntityManager<MailMessage, String> create(CommonDataManager dataManager) {
        return dataManager.getThreadMessagesLoader();
    }
}
