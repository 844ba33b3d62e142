package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsRemover;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a message through its draft: the draft's new attachments are uploaded into it, then the
 * draft is sent.
 */
public class SendMessageWithDraftCmd extends SendMessageCmd {

    public SendMessageWithDraftCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    /**
     * The draft exists on the server (the sending-mode message); the files removed from it while
     * editing it go from the server, and only the attachments added are uploaded before it is sent.
     */
    protected void sendWithEditedDraft() {
        List<String> removed = mParameters.getAttachmentsEditor() == null ? null : mParameters.getAttachmentsEditor().getRemovedServerFileIds();
        if (removed != null && !removed.isEmpty()) {
            addCommand(new AttachmentsRemover(mContext, getMailboxContext(), getMailboxContext().getProfile().getLogin(), removed) {
            });
        }
        prepareSendingWithAttachments();
    }

    /**
     * Gives the names of the message's attachments as its OK status, for the steps that refer to
     * attachments already on the server by name.
     */
    @ExecutionPool(pool = "DATABASE")
    public abstract static class AttachmentNamesProvider extends BaseCommand<MailboxContext, CommandStatus<List<String>>> {

        private final Context mContext;

        public AttachmentNamesProvider(Context context, MailboxContext mailboxContext) {
            super(mailboxContext);
            mContext = context.getApplicationContext();
        }

        protected Context getContext() {
            return mContext;
        }

        @Override
        protected CommandStatus<List<String>> onExecute() {
            return new CommandStatus.OK<List<String>>(getAttachmentNames());
        }

        protected abstract List<String> getAttachmentNames();
    }
}
