/*
 * Parameters for sending an existing draft. The builder creates them, getMDraftMsg exposes the
 * sending-mode message id as the draft message, and createCommand returns the transport's
 * send-draft command.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The purpose of DraftSendMail is to send an existent draft
 */
class DraftSendMailParameters extends SendMailParameters {

    /**
     * The field itself is a fixed empty string. getMDraftMsg returns the sending-mode message id
     * instead, and the edit subclasses override that getter to return null.
     */
    @Param(httpMethod = HttpMethod.POST, headerName = "draft_msg", required = true)
    private final static String mDraftMsg = "";

    /**
     * context is not passed on; only builder and mailboxContext reach SendMailParameters.
     */
    protected DraftSendMailParameters(DraftParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
    }

    public String getMDraftMsg() {
        return getSendingModeMessageId();
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createSendDraftCommand(context, mailboxContext, this);
    }

    protected static class DraftParametersBuilder extends Builder {

        public DraftParametersBuilder() {
        }

        public DraftParametersBuilder(DraftParametersBuilder builder) {
            super(builder);
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftSendMailParameters(this, context, mailboxContext);
        }

        @Override
        public Object copy() {
            return duplicate();
        }

        /**
         * duplicate uses the copy constructor, so copies keep this builder type.
         */
        @Override
        public Builder duplicate() {
            return new DraftParametersBuilder(this);
        }
    }
}
