/*
 * Configures a send-mail command whose providers are added in this order: settings size,
 * attachments, and a message loader given a fixed numeric argument and the SEEN and DRAFT flags.
 * No result handler is registered.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapAppendCommand extends SendMailImapCommand {
    ImapAppendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        addProvider(createSettingsSizeProvider())
                .addProvider(createAttachmentsProvider())
                .addProvider(createLoadMessageProvider(500001L, Flags.Flag.SEEN, Flags.Flag.DRAFT));
    }
}
