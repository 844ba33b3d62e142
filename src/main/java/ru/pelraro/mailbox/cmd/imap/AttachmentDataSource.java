/*
 * Adapts a MailAttacheEntry to the JavaBeans Activation DataSource interface so that attachment
 * content can be streamed into an outgoing message. Only reading is supported.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import ru.pelraro.mailbox.content.MailAttacheEntry;

class AttachmentDataSource implements DataSource {
    private final Context context;
    private final MailAttacheEntry attach;

    public AttachmentDataSource(MailAttacheEntry attach, Context context) {
        this.attach = attach;
        this.context = context;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Delegates to the entry's blocking stream opener and passes the Context kept from
        // construction.
        return attach.getInputStreamBlocking(context);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Any attempt to write through this source fails with an unchecked exception.
        throw new RuntimeException("Only upload is supported");
    }

    @Override
    public String getContentType() {
        final String ct = attach.getContentType();
        // TextUtils.isEmpty is true for both null and an empty string, so either case falls back
        // to the generic binary content type.
        return TextUtils.isEmpty(ct) ? "application/octet-stream" : ct;
    }

    @Override
    public String getName() {
        return attach.getFullName();
    }
}
