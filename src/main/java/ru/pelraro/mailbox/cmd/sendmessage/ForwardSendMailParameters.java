/*
 * Parameters for forwarding a message. The forwarded message is identified by the sending-mode
 * message id, and build yields the transport's forward-send command. fwd_msg is a static constant
 * annotated as a required POST parameter, so equals and hashCode only add a type check and a fixed
 * hash term to the inherited ones.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

class ForwardSendMailParameters extends SendMailParameters {

    @Param(httpMethod = HttpMethod.POST, headerName = "fwd_msg", required = true)
    private final static String mForwardMsg = "";

    protected ForwardSendMailParameters(ForwardParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
    }

    /**
     * Returns the sending-mode message id; the annotated field itself never changes.
     */
    public String getMForwardMsg() {
        return getSendingModeMessageId();
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createForwardSendMessageCmd(context, mailboxContext, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (! (o instanceof ForwardSendMailParameters)) return false;
        if (! super.equals(o)) return false;

        ForwardSendMailParameters that = (ForwardSendMailParameters) o;

        // Both sides read the same static string, so this check never returns false.
        if (mForwardMsg != null ? ! mForwardMsg.equals(that.mForwardMsg) : that.mForwardMsg != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // This term is the same for every instance.
        result = 31 * result + (mForwardMsg != null ? mForwardMsg.hashCode() : 0);
        return result;
    }

    protected static class ForwardParametersBuilder extends Builder {

        public ForwardParametersBuilder() {
        }

        public ForwardParametersBuilder(ForwardParametersBuilder builder) {
            super(builder);
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ForwardSendMailParameters(this, context, mailboxContext);
        }

        @Override
        public Object copy() {
            return duplicate();
        }

        /**
         * Copies stay ForwardParametersBuilder, so they build forward parameters.
         */
        @Override
        public Builder duplicate() {
            return new ForwardParametersBuilder(this);
        }
    }
}
