/*
 * Configures a draft save with only two providers: the settings provider rather than its size
 * variant, and a message loader flagged SEEN and DRAFT. No attachments provider is added.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapSaveDraftCommand extends SendMailImapCommand {
    ImapSaveDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        addProvider(createSettingsProvider())
                .addProvider(createLoadMessageProvider(500001L, Flags.Flag.SEEN, Flags.Flag.DRAFT));
    }
}
