/*
 * Marks one message, given by its folder and account key, as answered on the server once login has
 * produced a store; this group sets no result of its own from that command.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import ru.pelraro.mailbox.content.MailboxContext;

class MarkAnsweredGroup extends ImapCommandGroup {

    private final FolderAccountKey answeredMessage;

    public MarkAnsweredGroup(Context context, MailboxContext mailboxContext, FolderAccountKey answeredMessage) {
        super(context, mailboxContext);
        this.answeredMessage = answeredMessage;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        addCommand(new ImapMarkMessageAsAnsweredCommand(answeredMessage, store));
    }
}
