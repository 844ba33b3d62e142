/*
 * Forwards a folder change to the prefetcher, using the folder id that putFolderId stored in the
 * extras.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class FolderChangedEventHandler extends PrefetchEventHandler {
    public FolderChangedEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        if (mailboxContext != null) {
            // getFolderId yields 0 when the extras lack the key.
            getPrefetcher().onFolderChanged(mailboxContext, getFolderId());
        }

    }
}
