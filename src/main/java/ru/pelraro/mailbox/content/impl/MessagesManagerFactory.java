package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The messages of a folder.
 */
public class MessagesManagerFactory implements EntityManagerFactory<MailMessage, Long> {

    private static final long serialVersionUID = 4212377281342453718L;

    @Override
    public EntityManager<MailMessage, Long> create(CommonDataManager dataManager) {
        return dataManager.getMessagesLoader();
    }
}
