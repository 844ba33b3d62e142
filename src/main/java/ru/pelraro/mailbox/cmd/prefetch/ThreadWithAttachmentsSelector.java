/*
 * Thread selector whose query, built from the params that ThreadsPrefetchCommand passes in, is
 * SelectMailsWithAttachmentsInThreadFromDb using the app context. ThreadAttachmentsPrefetch2 uses
 * it as its message source.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadWithAttachmentsSelector extends ThreadsPrefetchCommand {

    public ThreadWithAttachmentsSelector(MailboxContext mailboxContext, Context context) {
        super(mailboxContext, context);
    }

    @Override
    @NonNull
    protected SelectMessagesInThreadDbCmd createThreadCommand(SelectMessagesInThreadDbCmd.Params params) {
        return new SelectMailsWithAttachmentsInThreadFromDb(getAppContext(), params);
    }
}
