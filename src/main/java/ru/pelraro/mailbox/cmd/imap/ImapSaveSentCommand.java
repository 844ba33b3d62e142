/*
 * Builds the provider chain for saving a sent message. Both branches share the settings size,
 * attachments and message size providers and differ only in what follows.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapSaveSentCommand extends SendMailImapCommand {
    ImapSaveSentCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        // If the check is needed, a send-message provider flagged SEEN is added and results go to
        // the handler from createResultHandler.
        if (needsSettingsCheck(context, mailboxContext)) {
            addProvider(createSettingsSizeProvider())
                    .addProvider(createAttachmentsProvider())
                    .addProvider(createMessageSizeProvider())
                    .addProvider(createSendMessageProvider(500000L, Flags.Flag.SEEN))
                    .addResultHandler(createResultHandler());
        } else {
            // Otherwise no send-message provider is added and results are handled by the handler
            // from createStatusResultHandler.
            addProvider(createSettingsSizeProvider())
                    .addProvider(createAttachmentsProvider())
                    .addProvider(createMessageSizeProvider())
                    .addResultHandler(createStatusResultHandler());
        }
    }
}
