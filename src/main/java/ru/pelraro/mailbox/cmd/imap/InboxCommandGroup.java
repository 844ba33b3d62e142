/*
 * Runs ImapMoveAndRetraceCommand for the given uids with an inbox folder built in memory, so no
 * folder is loaded from the database.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class InboxCommandGroup extends ImapMoveAndRetraceCommand {

    public InboxCommandGroup(Context context, MailboxContext mailboxContext, String[] uids) {
        super(context, mailboxContext, createInboxFolder(mailboxContext), uids);
    }

    /**
     * Id 0 and the name and full name INBOX are fixed; only the account name comes from the
     * profile login.
     */
    private static MailBoxFolder createInboxFolder(MailboxContext mailboxContext) {
        MailBoxFolder inbox = new MailBoxFolder();
        inbox.setId(0L);
        inbox.setName("INBOX");
        inbox.setFullName("INBOX");
        inbox.setAccountName(mailboxContext.getProfile().getLogin());
        return inbox;
    }
}
