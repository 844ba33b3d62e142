/*
 * Builds the whole send chain in its constructor on top of SendMailImapCommand. After login it
 * always chains attachment loading, message building and ImapSendMessageCommand.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Chain-based implementation
 */
class SendMailImapChainCommand extends SendMailImapCommand {

    SendMailImapChainCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
        // With the save-sent setting on, a fourth step appends the message through
        // CheckAndAppendMessageGroup with the SEEN flag and a size of 500000.
        if(needsSettingsCheck(context, mailboxContext)) {
            addProvider(createSettingsSizeProvider()).addProvider(createAttachmentsProvider())
                    .addProvider(createMessageSizeProvider()).addProvider(createSendMessageProvider(500000, Flags.Flag.SEEN));
        } else {
            addProvider(createSettingsSizeProvider()).addProvider(createAttachmentsProvider()).addProvider(createMessageSizeProvider());
        }
    }
}
