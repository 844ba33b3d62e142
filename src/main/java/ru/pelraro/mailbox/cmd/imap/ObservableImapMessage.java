/*
 * Wraps a MimeMessage so that writing it out reports progress. Every writeTo passes through a
 * counting stream that adds each write to a running byte total. Registered observers are then
 * notified with an AttachmentProgress carrying that total. The total is never reset, so a second
 * writeTo continues counting from the end of the first.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObservableImpl;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents.AttachmentProgress;

class ObservableImapMessage extends DelegatingMimeMessage implements ProgressObservable {

    private final ProgressObservable<AttachmentProgress> observers = new ProgressObservableImpl<>();
    /**
     * Cumulative across all writes for the life of the instance.
     */
    private final AtomicLong counter = new AtomicLong();

    @Override
    public void notifyObservers(Object progress) {
        // The progress is cast to AttachmentProgress; any other type raises ClassCastException.
        publishAttachment((AttachmentProgress) progress);
    }

    public ObservableImapMessage(MimeMessage delegate) {
        super(delegate);
    }

    @Override
    public void writeTo(OutputStream out, String[] ignoreList) throws IOException, MessagingException {
        // Wraps the caller's stream so the delegate's writes are counted on their way through.
        super.writeTo(new ByteCountingStream(out), ignoreList);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        super.writeTo(new ByteCountingStream(os));
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        this.observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        this.observers.removeObserver(observer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ProgressObserver<AttachmentProgress>> getObservers() {
        return observers.getObservers();
    }

    public void publishAttachment(AttachmentProgress progress) {
        observers.notifyObservers(progress);
    }

    private class ByteCountingStream extends OutputStream {

        private final OutputStream target;

        public ByteCountingStream(OutputStream target) {
            this.target = target;
        }

        @Override
        public void close() throws IOException {
            target.close();
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void write(byte[] b) throws IOException {
            target.write(b);
            // Bytes are counted only after the target accepts them, so a failing write reports no
            // progress.
            countBytes(b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            target.write(b, off, len);
            // Adds len rather than b.length, so write(b, 10, 100) counts 100.
            countBytes(len);
        }

        @Override
        public void write(int oneByte) throws IOException {
            target.write(oneByte);
            countBytes(1);
        }

        private void countBytes(int bytes) {
            // Sends one notification per write call, which means one per byte for single-byte
            // writes. The second argument is always null.
            publishAttachment(new AttachmentProgress(counter.addAndGet(bytes), null));
        }
    }
}
