/*
 * Wraps a MimeMessage and reports as its size the exact byte count of its serialized form. The
 * count is measured once in the constructor by writing the delegate into a stream that only
 * counts, so later changes to the delegate are not reflected.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

class SizedImapMessage extends DelegatingMimeMessage {

    private final int size;

    public SizedImapMessage(MimeMessage delegate) throws IOException, MessagingException {
        super(delegate);
        this.size = measureSize(delegate);
    }

    @Override
    public int getSize() {
        return size;
    }

    private int measureSize(MimeMessage message) throws IOException, MessagingException {
        final SizeCounter sizeCounter = new SizeCounter();
        message.writeTo(sizeCounter);
        return sizeCounter.count;
    }

    private static class SizeCounter extends OutputStream {
        /**
         * Counts the bytes and discards the data itself.
         */
        private int count;

        @Override
        public void write(byte[] b) throws IOException {
            count += b.length;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            count += len;
        }

        @Override
        public void write(int oneByte) throws IOException {
            count++;
        }

    }
}
