/*
 * Parameters for saving a draft that has no earlier version. They match edited-draft parameters,
 * except that build yields the transport's save-new-draft command and no draft message id is
 * reported.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The purpose of DraftNewEditSendMail is to save a new draft
 */
class DraftNewEditSendMailParameters extends DraftEditSendMailParameters {

    protected DraftNewEditSendMailParameters(DraftNewEditParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createSaveNewDraftCommand(context, mailboxContext, this);
    }

    /**
     * Returns null in place of the sending-mode message id that DraftSendMailParameters returns.
     */
    @Override
    public String getMDraftMsg() {
        return null;
    }

    protected static class DraftNewEditParametersBuilder extends DraftEditParametersBuilder {

        /**
         * Implicitly runs the DraftEditParametersBuilder constructor, so func starts as
         * message_to_draft.
         */
        public DraftNewEditParametersBuilder() {
        }

        protected DraftNewEditParametersBuilder(DraftNewEditParametersBuilder builder) {
            super(builder);
        }

        @Override
        public Object copy() {
            return duplicate();
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftNewEditSendMailParameters(this, context, mailboxContext);
        }

        /**
         * Duplicates keep this subclass, so build on a copy still yields new-draft parameters.
         */
        @Override
        public Builder duplicate() {
            return new DraftNewEditParametersBuilder(this);
        }

    }
}
