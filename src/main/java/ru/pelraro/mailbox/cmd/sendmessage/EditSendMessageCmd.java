/*
 * A send command whose sendMessage step takes the edited-draft path of SendMessageWithDraftCmd,
 * where NewSendMessageCmd creates a new draft instead.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class EditSendMessageCmd extends SendMessageWithDraftCmd {

    public EditSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    protected void sendMessage() {
        sendWithEditedDraft();
    }
}
