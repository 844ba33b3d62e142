package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.MailboxSearch;

/**
 * The messages found by a search.
 */
public class SearchManagerFactory implements EntityManagerFactory<MailMessage, MailboxSearch> {

    private static final long serialVersionUID = -3390419418794032418L;

    @Override
    public EntityManager<MailMessage, MailboxSearch> create(CommonDataManager dataManager) {
        return dataManager.getSearchLoader();
    }
}
