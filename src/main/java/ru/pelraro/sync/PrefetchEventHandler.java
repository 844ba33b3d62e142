/*
 * Base for handlers that turn an extras Bundle into one call on a Prefetcher. The constructor
 * rejects a null account, prefetcher or extras. dispatch runs the subclass's handle only for a
 * non-null context that has a profile. The static put methods write the extras keys that the
 * getters read back.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public abstract class PrefetchEventHandler {
    Account account;
    private Prefetcher prefetcher;
    private Bundle extras;

    PrefetchEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        if (prefetcher == null) {
            throw new IllegalArgumentException("prefetcher == null");
        }
        if (extras == null) {
            throw new IllegalArgumentException("extras == null");
        }
        if (account == null) {
            throw new IllegalArgumentException("account == null");
        }
        this.prefetcher = prefetcher;
        this.extras = extras;
        this.account = account;
    }

    protected Prefetcher getPrefetcher() {
        return prefetcher;
    }

    protected Bundle getExtras() {
        return extras;
    }

    void dispatch(MailboxContext mailboxContext) {
        // A null context, or one without a profile, is dropped without calling handle.
        if (mailboxContext != null && mailboxContext.getProfile() != null) {
            handle(mailboxContext);
        }
    }

    abstract void handle(MailboxContext mailboxContext);

    protected long getFolderId() {
        // Returns 0 when no folder id was stored.
        return getExtras().getLong("EXTRA_KEY_FOLDER_ID");
    }

    String getThreadId() {
        // This key is lower case, unlike the folder key; putThreadId must write the same string.
        return getExtras().getString("extra_key_thread_id");
    }

    public static void putFolderId(Bundle dataBundle, long id) {
        dataBundle.putLong("EXTRA_KEY_FOLDER_ID", id);
    }

    public static void putThreadId(Bundle dataBundle, String threadId) {
        dataBundle.putString("extra_key_thread_id", threadId);
    }
}
