/*
 * Holds one page of search hits as an immutable value and exposes it as a key-value source. The
 * keys are the page's messages and the values are a single-element list holding the search, even
 * when that search is null.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.KeyValueSource;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchResult  implements KeyValueSource<MailMessage, MailboxSearch> {

    private final List<MailMessage> messages;
    private final int offset;
    private final MailboxSearch search;

    @Override
    public Collection getKeys() {
        return getMessages();
    }

    public SearchResult(List<MailMessage> messages, int offset, MailboxSearch search) {
        // This is a read-only view of the caller's list, so later changes to that list still show
        // through, and a null list throws NullPointerException.
        this.messages = Collections.unmodifiableList(messages);
        this.offset = offset;
        this.search = search;
    }

    public int getOffset() {
        return offset;
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    /**
     * The number of matches the server reports for the search, which may exceed the messages
     * of this page.
     */
    public int getServerItemsCount() {
        return search != null ? search.getServerItemsCount() : 0;
    }

    @Override
    public Collection<MailboxSearch> getValues() {
        // A null search still yields a one-element list containing null.
        return Collections.singletonList(search);
    }
}
