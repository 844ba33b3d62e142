/*
 * Thread selector whose query, built from the params that ThreadsPrefetchCommand passes in, is
 * SelectBodylessMailsInThread using the app context. BodylessThreadPrefetch uses it as its message
 * source.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailboxContext;

public class BodylessThreadSelector extends ThreadsPrefetchCommand {

    public BodylessThreadSelector(Context context, MailboxContext mailboxContext) {
        super(mailboxContext, context);
    }

    @NonNull
    @Override
    protected SelectMessagesInThreadDbCmd createThreadCommand(SelectMessagesInThreadDbCmd.Params params) {
        return new SelectBodylessMailsInThread(getAppContext(), params);
    }
}
