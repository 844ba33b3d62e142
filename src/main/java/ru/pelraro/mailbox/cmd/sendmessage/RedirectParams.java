/*
 * Parameters for redirecting an existing message. They keep only a message id and a target
 * address, posted as "id" and "RedirectTo", and build yields the transport's redirect command. The
 * builder routes setTo and setSendingModeMessageId into its own two fields, and its other
 * overridden setters ignore their argument without calling the base setter. Sending mode and
 * bundle message id are reported as null.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

class RedirectParams extends SendMailParameters{

    @Param(httpMethod = HttpMethod.POST, headerName = "id")
    private final String mRedirectMsg;

    @Param(httpMethod = HttpMethod.POST, headerName = "RedirectTo")
    private final String mRedirectTo;

    /**
     * Copies the builder's two fields; context is not passed to SendMailParameters.
     */
    protected RedirectParams(RedirectParametersBuilder builder, Context context, MailboxContext mailboxContext) {
        super(builder, mailboxContext);
        mRedirectMsg = builder.redirectMsg;
        mRedirectTo = builder.redirectTo;
    }

    @Override
    public String getMSendingMode() {
        return null;
    }

    @Override
    public String getMBundleMessageId() {
        return null;
    }

    @Override
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createRedirectMessageCommand(context, mailboxContext, this);
    }

    public String getRedirectMsg() {
        return mRedirectMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Unlike the other parameter classes shown, getClass() here requires the exact same class.
        // Both redirect fields are then compared in a null-safe way.
        if (o == null || getClass() != o.getClass()) return false;
        if (! super.equals(o)) return false;

        RedirectParams that = (RedirectParams) o;

        if (mRedirectMsg != null ? ! mRedirectMsg.equals(that.mRedirectMsg) : that.mRedirectMsg != null)
            return false;
        if (mRedirectTo != null ? ! mRedirectTo.equals(that.mRedirectTo) : that.mRedirectTo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mRedirectMsg != null ? mRedirectMsg.hashCode() : 0);
        result = 31 * result + (mRedirectTo != null ? mRedirectTo.hashCode() : 0);
        return result;
    }

    protected static class RedirectParametersBuilder extends Builder {

        private String redirectTo;
        private String redirectMsg;

        /**
         * Sets func to ajax_bounce_msg for redirects built from a fresh builder.
         */
        public RedirectParametersBuilder() {
            setFuncFieldValue("ajax_bounce_msg");
        }

        /**
         * Copies both redirect fields on top of what super(builder) copies, so a duplicate keeps
         * the target and the message id.
         */
        protected RedirectParametersBuilder(RedirectParametersBuilder builder) {
            super(builder);
            redirectTo = builder.redirectTo;
            redirectMsg = builder.redirectMsg;
        }

        /**
         * Stores the recipient only in redirectTo; the base builder's setTo is not called.
         */
        @Override
        public Builder setTo(String to) {
            redirectTo = to;
            return this;
        }

        /**
         * Drops the argument and returns this, so chained builder calls still compile and run for
         * redirects; the same holds for the setters below.
         */
        @Override
        public Builder setBcc(String bcc) {
            return this;
        }

        @Override
        public Builder setCc(String cc) {
            return this;
        }

        @Override
        public Builder setCaptcha(String captcha) {
            return this;
        }

        @Override
        public Builder setMessageBodyPlain(String messageBodyPlain) {
            return this;
        }

        @Override
        public Builder setMessageBodyHtml(String messageBodyHtml) {
            return this;
        }

        @Override
        public Builder setSubject(String subject) {
            return this;
        }

        @Override
        public Builder setBundleMessageId(String bundleMessageId) {
            return this;
        }

        /**
         * The message to redirect arrives through this setter and is kept only in redirectMsg, not
         * in the base builder.
         */
        @Override
        public Builder setSendingModeMessageId(String messageId) {
            redirectMsg = messageId;
            return this;
        }

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new RedirectParams(this, context,  mailboxContext);
        }

        @Override
        public Object copy() {
            return duplicate();
        }

        @Override
        public Builder duplicate() {
            return new RedirectParametersBuilder(this);
        }

    }

}
