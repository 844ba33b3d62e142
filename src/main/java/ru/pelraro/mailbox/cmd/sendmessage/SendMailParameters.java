/*
 * Holds everything one outgoing mail request needs, copied from a mutable Builder into final
 * fields at construction. The @Param annotations pair fields with a request header name, an HTTP
 * method (GET query or POST body) and a required flag. Unannotated fields are local state, such as
 * the progress listener, the attachments editor and the inline-attachment flag. createCommand
 * passes the finished parameters to the mailbox transport, and equals and hashCode let two
 * requests with the same content compare equal. SendParamsFactory implementations hand out Builder
 * subclasses.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents.AttachmentProgress;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.Copyable;

public class SendMailParameters extends CommandParams {

    @Param(headerName = "send", httpMethod = HttpMethod.POST, required = true)
    private static final String mSendingMode = "";

    /**
     * Static constants, so every request carries the same two query parameters whatever the
     * builder holds.
     */
    @Param(headerName = "ajaxmode", httpMethod = HttpMethod.GET)
    private static final String URI_PARAMETER = "1";

    @Param(headerName = "ajax_call", httpMethod = HttpMethod.GET)
    private static final String URI_PARAMETER_AJAX_CALL = "1";

    /**
     * May be null; getMBundleMessageId then falls back to the time-based mUniqueMessageId, so
     * callers get an id unless both are null.
     */
    @Param(headerName = "message", httpMethod = HttpMethod.POST, required = true)
    private final String mBundleMessageId;

    /**
     * Not annotated, so it is not sent under its own parameter name; the reply command uses it as
     * the id of the original message it flags.
     */
    private final String mSendingModeMessageId;

    /**
     * Holds either the HTML body or the plain body, chosen in the constructor by hasHtml.
     */
    @Param(headerName = "Body", httpMethod = HttpMethod.POST)
    private final String mMessageBody;

    /**
     * Both variants are kept whatever hasHtml is, so the getters can return either one.
     */
    private final String mMessageBodyHtml;
    private final String mMessageBodyPlain;

    @Param(headerName = "Subject", httpMethod = HttpMethod.POST)
    private final String mSubject;

    @Param(headerName = "security_image_word", httpMethod = HttpMethod.POST)
    private final String mCaptcha;

    @Param(headerName = "CC", httpMethod = HttpMethod.POST)
    private final String mCc;

    @Param(headerName = "BCC", httpMethod = HttpMethod.POST)
    private final String mBcc;

    @Param(headerName = "To", httpMethod = HttpMethod.POST)
    private final String mTo;

    @Param(headerName = "HTMLMessage", httpMethod = HttpMethod.POST)
    private final String mHtml;

    /**
     * Defaults to "send", because the no-argument Builder constructor sets it.
     */
    @Param(headerName = "func_name", httpMethod = HttpMethod.POST)
    private final String mFuncFiledValue;
    private final ProgressObserver<AttachmentProgress> mProgressListener;
    private final AttachmentsEditor mAttachmentsEditor;
    private final String mUniqueMessageId;
    /**
     * The builder this instance came from, returned by getBuilder. Later setter calls on that
     * builder leave this instance's final fields unchanged, because their values were copied here.
     */
    private final Builder mBuilder;
    private final boolean mHasInlineAttaches;
    private final String mFrom;

    protected SendMailParameters(Builder builder, MailboxContext mailboxContext) {
        super(mailboxContext);
        mBuilder = builder;
        mBundleMessageId = builder.bundleMessageId;
        mSendingModeMessageId = builder.sendingModeMessageId;
        // Example: setMessageBodyPlain("hi") alone leaves hasHtml false, so the body is "hi".
        // Calling setMessageBodyHtml at any point switches the body to the HTML text, even if that
        // text is null.
        mMessageBody = builder.hasHtml ? builder.messageBodyHtml : builder.messageBodyPlain;
        mMessageBodyHtml = builder.messageBodyHtml;
        mMessageBodyPlain = builder.messageBodyPlain;
        mSubject = builder.subject;
        mCaptcha = builder.captcha;
        mCc = builder.cc;
        mBcc = builder.bcc;
        mTo = builder.to;
        // Set to "1" only for HTML messages; otherwise the field stays null.
        mHtml = builder.hasHtml ? "1" : null;
        mProgressListener = builder.progressListener;
        // Wraps the builder's editor in a new AttachmentsEditor instance and clears that
        // instance's change listener; a null editor stays null.
        mAttachmentsEditor = builder.attachmentsEditor == null ? null : new AttachmentsEditor(builder.attachmentsEditor);
        if(mAttachmentsEditor != null) {
            mAttachmentsEditor.setChangeListener(null);
        }
        mUniqueMessageId = builder.uniqueMessageId;
        mFuncFiledValue = builder.funcFieldValue;
        mHasInlineAttaches = builder.hasInlineAttaches;
        mFrom = builder.from;
    }

    /**
     * Takes the current time in milliseconds as hex and keeps at most its last 8 digits. Example:
     * 0x18f3a2b4c5d is 11 digits long, so substring(3) keeps "3a2b4c5d"; a hex string of 8 or
     * fewer digits is returned unchanged.
     */
    private static String generateUniqueMailMessageId() {
        String hex = Long.toHexString(System.currentTimeMillis());
        int length = hex.length();
        String result = hex;
        if (length > 8) {
            result = hex.substring(length - 8);
        }
        return result;
    }

    /**
     * The transport of the given mailbox decides which concrete command sends this message.
     */
    public CompositeCommand createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createSendNewMessageCommand(context, mailboxContext, this);
    }

    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public ProgressObserver<AttachmentProgress> getProgressListener() {
        return mProgressListener;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public String getCc() {
        return mCc;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getTo() {
        return mTo;
    }

    public String getHtml() {
        return mHtml;
    }

    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    public String getMBundleMessageId() {
        return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public String getMSendingMode() {
        return URI_PARAMETER;
    }

    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public boolean hasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * Compares only instances of the exact same class, field by field, with null equal to null.
     * The separate HTML and plain bodies, the inline flag, the progress listener and the builder
     * are left out of the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        SendMailParameters that = (SendMailParameters) o;

        return !(mHtml != null ? !mHtml.equals(that.mHtml) : that.mHtml != null) && !(mAttachmentsEditor != null ? !mAttachmentsEditor.equals(that.mAttachmentsEditor) : that.mAttachmentsEditor != null) && !(mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) && !(mBundleMessageId != null ? !mBundleMessageId.equals(that.mBundleMessageId) : that.mBundleMessageId != null) && !(mCaptcha != null ? !mCaptcha.equals(that.mCaptcha) : that.mCaptcha != null) && !(mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) && !(mFuncFiledValue != null ? !mFuncFiledValue.equals(that.mFuncFiledValue) : that.mFuncFiledValue != null) && !(mMessageBody != null ? !mMessageBody.equals(that.mMessageBody) : that.mMessageBody != null) && !(mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId) : that.mSendingModeMessageId != null) && !(mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) && !(mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) && !(mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null) && !(mUniqueMessageId != null ? !mUniqueMessageId.equals(that.mUniqueMessageId) : that.mUniqueMessageId != null);

    }

    /**
     * Uses the same fields as equals, with 0 for null and the usual multiply-by-31 combination, so
     * equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = mBundleMessageId != null ? mBundleMessageId.hashCode() : 0;
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBody != null ? mMessageBody.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCaptcha != null ? mCaptcha.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mHtml != null ? mHtml.hashCode() : 0);
        result = 31 * result + (mAttachmentsEditor != null ? mAttachmentsEditor.hashCode() : 0);
        result = 31 * result + (mUniqueMessageId != null ? mUniqueMessageId.hashCode() : 0);
        result = 31 * result + (mFuncFiledValue != null ? mFuncFiledValue.hashCode() : 0);
        return result;
    }

    /**
     * Mutable and reusable: each setter returns the same builder and build reads its current
     * state, so one builder can produce several SendMailParameters.
     */
    public static class Builder<T> implements Copyable {
        private String bundleMessageId;
        private String sendingModeMessageId;
        private String messageBodyPlain;
        private String messageBodyHtml;
        private String subject;
        private String captcha;
        private String cc;
        private String bcc;
        private String to;
        private String funcFieldValue;
        private boolean hasHtml;
        private ProgressObserver<T> progressListener;
        private AttachmentsEditor attachmentsEditor;
        private String uniqueMessageId;
        private boolean hasInlineAttaches;
        private String from;

        @Override
        public Object copy() {
            return duplicate();
        }

        /**
         * Shallow copy: strings and flags are copied, while the progress listener and attachments
         * editor references are shared. uniqueMessageId is taken over rather than regenerated, so
         * a duplicate produces the same message id.
         */
        protected Builder(Builder builder) {
            bundleMessageId = builder.bundleMessageId;
            sendingModeMessageId = builder.sendingModeMessageId;
            messageBodyPlain = builder.messageBodyPlain;
            messageBodyHtml = builder.messageBodyHtml;
            subject = builder.subject;
            captcha = builder.captcha;
            cc = builder.cc;
            bcc = builder.bcc;
            to = builder.to;
            funcFieldValue = builder.funcFieldValue;
            uniqueMessageId = builder.uniqueMessageId;
            hasHtml = builder.hasHtml;
            progressListener = builder.progressListener;
            attachmentsEditor = builder.attachmentsEditor;
            hasInlineAttaches = builder.hasInlineAttaches;
            from = builder.from;
        }

        /**
         * Creates a base Builder, so building the copy yields a plain SendMailParameters even when
         * this builder is a subclass.
         */
        public Builder<T> duplicate() {
            return new Builder<T>(this);
        }

        /**
         * Every new builder gets a fresh time-based unique id and the "send" function value; their
         * setters can overwrite both.
         */
        public Builder() {
            setUniqueMessageId(generateUniqueMailMessageId());
            setFuncFieldValue("send");
        }

        public Builder setSendingModeMessageId(String sendingModeMessageId) {
            this.sendingModeMessageId = sendingModeMessageId;
            return this;
        }

        public Builder setProgressListener(ProgressObserver<T> progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public Builder setMessageBodyPlain(String messageBodyPlain) {
            this.messageBodyPlain = messageBodyPlain;
            return this;
        }

        /**
         * Also turns hasHtml on. No setter turns it off, so a later setMessageBodyPlain does not
         * switch the message back to plain text.
         */
        public Builder setMessageBodyHtml(String messageBody) {
            this.messageBodyHtml = messageBody;
            hasHtml = true;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setCaptcha(String captcha) {
            this.captcha = captcha;
            return this;
        }

        public Builder setCc(String cc) {
            this.cc = cc;
            return this;
        }

        public Builder setBcc(String bcc) {
            this.bcc = bcc;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setHasInlineAttaches(boolean hasInlineAttaches) {
            this.hasInlineAttaches = hasInlineAttaches;
            return this;
        }

        /**
         * Stored by reference here; only build makes the separate editor instance that the
         * parameters keep.
         */
        public Builder setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
            this.attachmentsEditor = attachmentsEditor;
            return this;
        }

        public Builder setBundleMessageId(String bundleMessageId) {
            this.bundleMessageId = bundleMessageId;
            return this;
        }

        public Builder setFuncFieldValue(String funcFieldValue) {
            this.funcFieldValue = funcFieldValue;
            return this;
        }

        public Builder setUniqueMessageId(String uniqueMessageId) {
            this.uniqueMessageId = uniqueMessageId;
            return this;
        }

        /**
         * Rewrites the HTML body that is already set, so it must follow setMessageBodyHtml; it
         * does not set hasHtml itself.
         */
        public Builder setAttachesAsCidLinks(List<Attach> attaches) {
            HtmlFormatter htmlFormatter = new HtmlFormatter();
            messageBodyHtml = htmlFormatter.replaceAttachesWithCidLinks(messageBodyHtml, attaches);
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current state.
         */
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new SendMailParameters(this, mailboxContext);
        }
    }
}
