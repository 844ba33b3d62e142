/*
 * Forwards a logout to the prefetcher's onLogout, passing the mailbox context unchanged and
 * reading nothing from the extras.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class LogoutEventHandler extends PrefetchEventHandler {
    public LogoutEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        getPrefetcher().onLogout(mailboxContext);
    }
}
