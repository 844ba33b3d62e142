/*
 * Tells the prefetcher that a mail was opened. putMailId stores the mail id in the extras, and
 * handle reads it back and calls onMailOpened with the context.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "EmailBodyLoadedPushPrefetcherEventHandler", logLevel = Level.D)
public class EmailBodyLoadedEventHandler extends PrefetchEventHandler {

    public EmailBodyLoadedEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        // Also guards direct calls. A missing key passes a null mail id on.
        if (mailboxContext != null) {
            String mailId = getExtras().getString("EXTRA_KEY_MAIL_ID");
            getPrefetcher().onMailOpened(mailboxContext, mailId);
        }
    }

    public static void putMailId(Bundle dataBundle, String mailId) {
        dataBundle.putString("EXTRA_KEY_MAIL_ID", mailId);
    }
}
