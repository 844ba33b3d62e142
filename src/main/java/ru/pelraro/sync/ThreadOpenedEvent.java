/*
 * Prefetch event handler that reports an opened thread by passing the mailbox context and the base
 * handler's getThreadId to onThreadOpened, and skips the call when the context is null.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class ThreadOpenedEvent extends PrefetchEventHandler {

    public ThreadOpenedEvent(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        if (mailboxContext != null) {
            getPrefetcher().onThreadOpened(mailboxContext, getThreadId());
        }
    }
}
