package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.SearchManagerFactory;

/**
 * Pages the results of one search: the same paging as a folder's headers, with the search as the
 * container the headers are loaded from.
 */
public class SearchHeadersAccessor extends MailHeadersLoader<MailMessage, MailboxSearch> {

    public SearchHeadersAccessor(ReceiverFragment requestQueue, MailboxSearch search) {
        super(requestQueue, new SearchManagerFactory(), search);
    }
}
