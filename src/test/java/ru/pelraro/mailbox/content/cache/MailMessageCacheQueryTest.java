package ru.pelraro.mailbox.content.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.SearchQueryBuilder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * The search in the mails held in memory (SearchLoader's first answer): the query SearchQueryBuilder
 * makes of a search, run on the headers cache. Every word of a field must be found (as the start
 * of a word), the account is the searching one, and spam, trash and archive are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailMessageCacheQueryTest {

    private static final String ACCOUNT = "a@host.ru";

    private final ResourceObservable mObservable = new ResourceObservable() {
        @Override
        public void registerObserver(ResourceObserver observer) {
        }

        @Override
        public void unregisterObserver(ResourceObserver observer) {
        }

        @Override
        public void notifyResourceChanged(Uri resource) {
        }

        @Override
        public void notifyResourceInvalidated(Uri resource) {
        }
    };

    private int mNextId;

    private MailMessage message(MailMessageCacheMap cache, String account, long folder, String from) {
        MailMessage message = new MailMessage();
        int id = ++mNextId;
        message.setGeneratedId(id);
        message.setId(String.valueOf(1000 + id));
        message.setAccountName(account);
        message.setFolderId(folder);
        message.setFrom(from);
        message.setTo(ACCOUNT);
        message.setSubject("subject " + id);
        message.setSnippet("");
        message.setDate(new java.util.Date(1000L * id));
        cache.put(id, message);
        return message;
    }

    @Test
    public void searchByFromFindsAllItsWordsInTheAccountOutsideSpam() {
        BaseMailboxContext context = new BaseMailboxContext(new MailboxProfile(ACCOUNT));
        MailMessageCacheMap cache = new MailMessageCacheMap(context, mObservable, new FoldersCache(context, mObservable));
        MailMessage wanted = message(cache, ACCOUNT, 0L, "Ivan Petrov <ivan@x.ru>");
        message(cache, ACCOUNT, 950L, "Ivan Petrov <ivan@x.ru>");
        message(cache, ACCOUNT, 0L, "Petr Ivanov <petr@x.ru>");
        message(cache, "b@host.ru", 0L, "Ivan Petrov <ivan@x.ru>");

        MailboxSearch search = new MailboxSearch.Builder().setFrom("ivan petrov").build();
        List<MailMessage> found = cache.query(search.acceptVisitor(new SearchQueryBuilder(ACCOUNT)).getQuery().build());

        List<String> ids = new ArrayList<String>();
        for (MailMessage message : found) {
            ids.add(message.getId());
        }
        assertEquals(java.util.Collections.singletonList(wanted.getId()), ids);
    }
}
