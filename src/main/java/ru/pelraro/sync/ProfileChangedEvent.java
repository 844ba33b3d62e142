/*
 * Prefetch event handler that reports a profile change by passing the mailbox context to
 * onProfileChanged, and does nothing when that context is null.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class ProfileChangedEvent extends PrefetchEventHandler {

    public ProfileChangedEvent(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        if (mailboxContext != null) {
            getPrefetcher().onProfileChanged(mailboxContext);
        }
    }
}
