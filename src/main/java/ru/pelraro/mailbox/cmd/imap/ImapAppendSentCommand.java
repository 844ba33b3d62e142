/*
 * Assembles the provider chain for a sent message and picks one of two chains by calling
 * needsSettingsCheck with the context and mailbox context.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapAppendSentCommand extends SendMailImapCommand {
    ImapAppendSentCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        // When the check is needed, the chain adds a send-message provider with the SEEN flag and
        // a fixed numeric argument, followed by a values provider.
        if (needsSettingsCheck(context, mailboxContext)) {
            addProvider(createSettingsSizeProvider())
                    .addProvider(createAttachmentsProvider())
                    .addProvider(createMessageSizeProvider())
                    .addProvider(createSendMessageProvider(500000L, Flags.Flag.SEEN))
                    .addProvider(createValuesProvider());
        } else {
            // Otherwise no send-message provider is added, and a message-values provider ends the
            // chain instead. Neither branch registers a result handler.
            addProvider(createSettingsSizeProvider())
                    .addProvider(createAttachmentsProvider())
                    .addProvider(createMessageSizeProvider())
                    .addProvider(createMessageValuesProvider());
        }
    }

}
