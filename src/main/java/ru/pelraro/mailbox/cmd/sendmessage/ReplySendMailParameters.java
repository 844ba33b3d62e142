/*
 * Parameters for replying to a message. The replied message is identified by the sending-mode
 * message id, and build yields the transport's reply-send command. re_msg is a static constant
 * annotated as a required POST parameter, so the added equals and hashCode checks give the same
 * result for every instance.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendMailParameters extends SendMailParameters {

    @Param(httpMethod = HttpMethod.POST, headerName = "re_msg", required = true)
    private final static String mReplyMsg = "";

    protected ReplySendMailParameters(ReplyParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
    }

    /**
     * Returns the sending-mode message id, not the constant field.
     */
    public String getMReplyMsg() {
        return getSendingModeMessageId();
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createReplySendMessageCommand(context, mailboxContext, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets instances of subclasses match when the inherited state is equal.
        if (! (o instanceof ReplySendMailParameters)) return false;
        if (! super.equals(o)) return false;

        ReplySendMailParameters that = (ReplySendMailParameters) o;

        // Both sides read the same static field, so this branch never returns false.
        if (mReplyMsg != null ? ! mReplyMsg.equals(that.mReplyMsg) : that.mReplyMsg != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mReplyMsg != null ? mReplyMsg.hashCode() : 0);
        return result;
    }

    public static class ReplyParametersBuilder extends Builder {

        /**
         * Sets no func value here, unlike the draft-edit and redirect builders.
         */
        public ReplyParametersBuilder() {
        }

        public ReplyParametersBuilder(ReplyParametersBuilder builder) {
            super(builder);
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ReplySendMailParameters(this, context, mailboxContext);
        }

        @Override
        public Object copy() {
            return duplicate();
        }

        /**
         * The copy constructor keeps the builder type, so copies still build reply parameters.
         */
        @Override
        public Builder duplicate() {
            return new ReplyParametersBuilder(this);
        }
    }
}
