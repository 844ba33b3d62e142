/*
 * Removes a list of attachments one at a time. The constructor copies the ids into a queue and
 * adds a removal command for the first id. Each removal that finishes with an OK status adds a
 * command for the next id. A failed removal adds nothing, so the rest of the queue is never sent.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.RemoveAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachmentsRemover")
public class AttachmentsRemover extends AvatarChangeResult {
    /**
     * Ids still waiting to be removed; they are polled from the head, so removals keep the order
     * of the given list.
     */
    private final LinkedList<String> pendingAttachments = new LinkedList<String>();
    private final String accountEmail;

    protected AttachmentsRemover(Context context, MailboxContext mailboxContext, String accountEmail,
                                 List<String> filesToRemove) {
        super(context, mailboxContext);
        this.accountEmail = accountEmail;
        pendingAttachments.addAll(filesToRemove);
        final String firstAttachId = pendingAttachments.poll();
        addCommand(new RemoveNextAttachmentCmd(mContext,
                new RemoveAttachmentCmd.Params(getMailboxContext(), this.accountEmail, firstAttachId)));
    }

    private class RemoveNextAttachmentCmd extends RemoveAttachmentCmd {

        public RemoveNextAttachmentCmd(Context context, RemoveAttachmentCmd.Params params) {
            super(context, params);
        }

        @Override
        protected void onDone() {
            // The next removal is queued through the outer object's addCommand only after an OK
            // status and only while ids remain.
            if (statusOK() && !pendingAttachments.isEmpty()) {
                AttachmentsRemover.this.addCommand(new RemoveNextAttachmentCmd(AttachmentsRemover.this.mContext,
                        new RemoveAttachmentCmd.Params(getMailboxContext(), accountEmail, pendingAttachments.poll())));
            }
        }
    }
}
