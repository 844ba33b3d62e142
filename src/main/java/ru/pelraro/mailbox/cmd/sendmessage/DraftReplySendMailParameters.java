/*
 * Edited-draft parameters whose build produces the transport's reply-draft command and which
 * report no draft message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The purpose of DraftReplySendMail is to reply on message from a draft
 */
class DraftReplySendMailParameters extends DraftEditSendMailParameters {

    protected DraftReplySendMailParameters(DraftReplyParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createReplyDraftMessageCommand(context, mailboxContext, this);
    }

    /**
     * Overrides the DraftSendMailParameters getter, which returns the sending-mode message id,
     * with null.
     */
    @Override
    public String getMDraftMsg() {
        return null;
    }

    protected static class DraftReplyParametersBuilder extends DraftEditParametersBuilder {

        /**
         * Implicitly runs the DraftEditParametersBuilder constructor, so func starts as
         * message_to_draft.
         */
        public DraftReplyParametersBuilder() {
        }

        public DraftReplyParametersBuilder(DraftReplyParametersBuilder builder) {
            super(builder);
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftReplySendMailParameters(this, context, mailboxContext);
        }

        @Override
        public Object copy() {
            return duplicate();
        }

        /**
         * Duplicates keep this subclass, so build on a copy still yields reply-draft parameters.
         */
        @Override
        public Builder duplicate() {
            return new DraftReplyParametersBuilder(this);
        }

    }
}
