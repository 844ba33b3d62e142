/*
 * Builds the same provider chain as the plain append command: settings size, attachments, and a
 * message loader flagged SEEN and DRAFT. It then also registers the handler from
 * createResultHandler after the providers.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapAppendDraftCommand extends SendMailImapCommand {
    ImapAppendDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        addProvider(createSettingsSizeProvider())
                .addProvider(createAttachmentsProvider())
                .addProvider(createLoadMessageProvider(500001L, Flags.Flag.SEEN, Flags.Flag.DRAFT))
                .addResultHandler(createResultHandler());
    }

}
