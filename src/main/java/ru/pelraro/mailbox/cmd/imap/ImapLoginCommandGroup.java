/*
 * Command group that runs a single ImapLoginCommand2 for the profile's login, using the account
 * helper passed in, which decides where tokens come from.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoginCommandGroup extends AvatarChangeResult {
    protected ImapLoginCommandGroup(Context context, MailboxContext mailboxContext, ImapAccountHelper authProvider) {
        super(context, mailboxContext);
        addCommand(new ImapLoginCommand2(mContext, mailboxContext.getProfile().getLogin(), authProvider));
    }
}
