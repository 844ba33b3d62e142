/*
 * A send command whose sendMessage step always takes the new-draft path of
 * SendMessageWithDraftCmd, where EditSendMessageCmd takes the edited-draft path.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class NewSendMessageCmd extends SendMessageWithDraftCmd {

    public NewSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    protected void sendMessage() {
        sendWithNewDraft();
    }
}
