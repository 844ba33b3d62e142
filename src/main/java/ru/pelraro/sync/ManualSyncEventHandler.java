/*
 * Forwards a manual sync request to the prefetcher when the mailbox context has a profile.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class ManualSyncEventHandler extends PrefetchEventHandler {
    public ManualSyncEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        // Repeats dispatch's profile check. A direct call with a null context would throw here.
        if (mailboxContext.getProfile() != null) {
            getPrefetcher().onManualSync(mailboxContext);
        }
    }
}
