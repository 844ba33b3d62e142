/*
 * Uploads one mail attachment as a multipart POST to cgi-bin/sentmsg on a host with the "attach"
 * prefix. Fixed values go in the query string, and the message id goes in the POST body. Params
 * carries the message id and the attachment entry. When the multipart body is built, addFileBody
 * opens the entry's stream and adds it as the "file" part. During the transfer, reportProgress
 * pushes float values to the observers that were registered when the command was built.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import gmail.google.mail.app.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "sentmsg"})
@CommandProtocol(name = "LEGACY_MPOP", factory = ApiFactories.ApiFactoryProvider.class)
@HostUrl(prefix = "attach", scheme = R.string.auth_default_scheme, host = R.string.auth_default_host)
@LogConfig(logLevel = Level.V, logTag = "UploadAttachmentCmd")
public class UploadAttachmentCmd extends MultipartUploadCommand {

    // Set each time addFileBody runs, and null if the entry gave no stream.
    private InputStream attachStream;

    public UploadAttachmentCmd(Context context, Params params, ProgressObserver<Float> observer) {
        // Passes null settings to the fuller constructor.
        this(context, params, observer, null);
    }

    UploadAttachmentCmd(Context context, Params params, ProgressObserver<Float> observer, ApiSettings xmlSettings) {
        super(context, params, xmlSettings);
        // The observer is registered after the superclass is set up, so it gets progress from the
        // first reported chunk.
        addObserver(observer);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        // Returns a newly built params object whatever the response holds.
        return new AppsFlyerParams();
    }

    public MailAttacheEntry getAttachEntry() {
        // Casts the inherited params to this command's Params to reach the attachment entry.
        return ((Params) getParams()).mAttachEntry;
    }

    @Override
    public String getNameForEventLogger() {
        // Adds a suffix to the inherited name, so "X" becomes "X_Attach".
        return super.getNameForEventLogger() + "_Attach";
    }


    @Override
    protected void addFileBody(MultipartEntityBuilder builder) throws IOException {
        attachStream = ((Params) getParams()).mAttachEntry.getInputStreamBlocking(getContext());
        // If the entry gives no stream, no file part is added to the builder.
        if (attachStream != null) {
            // The part's file name is the entry's full name.
            builder.addBinaryBody("file", attachStream, ContentType.MULTIPART_FORM_DATA, ((Params) getParams()).mAttachEntry.getFullName());
        }
    }

    @Override
    protected void reportProgress(long transferred, long transferredByThisChunk, long total) {
        // Once the command is cancelled, observers get no more progress values.
        if (!isCancelled()) {
            notifyObservers((float) (((Params) getParams()).mAttachEntry.getFileSizeInBytes() * transferredByThisChunk) / (float) total);
        }
    }

    public static class Params extends CommandParams {

        /**
         * These four constants are sent as query parameters: dataType=script, func_name=upload,
         * ajax_upload=1 and ajax_call=1.
         */
        @Param(method = HttpMethod.GET, name = "dataType")
        private static final String DATA_TYPE = "script";

        @Param(method = HttpMethod.GET, name = "func_name")
        private static final String FUNC_NAME = "upload";

        @Param(method = HttpMethod.GET, name = "ajax_upload")
        private static final String AJAX_UPLOAD = String.valueOf(1);

        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);

        @Param(method = HttpMethod.POST, name = "message")
        private final String mMessageId;

        /**
         * This field carries no Param annotation, so it does not become a request field. It
         * reaches the request only through addFileBody.
         */
        protected final MailAttacheEntry mAttachEntry;

        public Params(MailboxContext mailboxContext, String messageId, MailAttacheEntry attacheEntry) {
            super(mailboxContext);
            mMessageId = messageId;
            mAttachEntry = attacheEntry;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality also needs the inherited params to match, then compares the attachment
            // entry and the message id without failing on null.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return (mAttachEntry != null ? mAttachEntry.equals(params.mAttachEntry) : params.mAttachEntry == null) &&
                    !(mMessageId != null ? !mMessageId.equals(params.mMessageId) : params.mMessageId != null);

        }

        @Override
        public int hashCode() {
            // Combines the inherited hash with the message id and the entry, using the same fields
            // as equals.
            int result = super.hashCode();
            result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
            result = 31 * result + (mAttachEntry != null ? mAttachEntry.hashCode() : 0);
            return result;
        }

        public MailAttacheEntry getAttachEntry() {
            return mAttachEntry;
        }
    }
}
