/*
 * Parameters for saving an edited draft. They reuse everything from DraftSendMailParameters, but
 * build the transport's save-draft command, post a constant "draft" value of "1" and report no
 * sending mode.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The purpose of DraftEditSendMail is to save a draft
 */
public class DraftEditSendMailParameters extends DraftSendMailParameters {

    /**
     * This field is a static constant, so equals and hashCode below always see the same value on
     * both sides and add nothing beyond the type check and the inherited comparison.
     */
    @Param(httpMethod = HttpMethod.POST, headerName = "draft")
    private final static String DRAFT_SENDING_MODE = "1";

    protected DraftEditSendMailParameters(DraftEditParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createSaveDraftCommand(context, mailboxContext, this);
    }

    /**
     * Returns null in place of the inherited sending mode. The new-draft and reply-draft
     * parameters inherit this null.
     */
    @Override
    public String getMSendingMode() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets new-draft and reply-draft parameters compare equal to this type when the
        // inherited state matches.
        if (! (o instanceof DraftEditSendMailParameters)) return false;
        if (! super.equals(o)) return false;

        DraftEditSendMailParameters that = (DraftEditSendMailParameters) o;

        if (DRAFT_SENDING_MODE != null ? ! DRAFT_SENDING_MODE.equals(that.DRAFT_SENDING_MODE) : that.DRAFT_SENDING_MODE != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (DRAFT_SENDING_MODE != null ? DRAFT_SENDING_MODE.hashCode() : 0);
        return result;
    }

    public static class DraftEditParametersBuilder extends DraftParametersBuilder {

        /**
         * Sets func to message_to_draft. The no-argument builders of the new-draft and reply-draft
         * subclasses call this constructor implicitly, so they get the same value.
         */
        public DraftEditParametersBuilder() {
            setFuncFieldValue("message_to_draft");
        }

        public DraftEditParametersBuilder(DraftEditParametersBuilder builder) {
            super(builder);
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftEditSendMailParameters(this, context, mailboxContext);
        }

        /**
         * copy and duplicate both go through this class's copy constructor, so a copied builder
         * still builds DraftEditSendMailParameters.
         */
        @Override
        public Object copy() {
            return duplicate();
        }

        @Override
        public Builder duplicate() {
            return new DraftEditParametersBuilder(this);
        }

    }
}
