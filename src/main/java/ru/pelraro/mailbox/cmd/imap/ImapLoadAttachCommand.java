/*
 * Downloads one attachment of an IMAP message into a local file through a FileReceiver, which also
 * carries the progress observers. If the receiver already holds a prefetched file, that file is
 * returned at once with a single progress event for its full length. Otherwise the message id is
 * parsed into a folder and a UID, and the folder is opened read-only. The attach's part id is then
 * walked down the multipart tree, and the matching part's stream is fed to the receiver.
 * Cancelling the command also cancels the receiver, and all observer methods delegate to it.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachItem;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachLoadResult;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachLoadParams;
import ru.pelraro.mailbox.cmd.FileReceiver;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadAttachCommand extends ImapCommand<ImapLoadAttachCommand.AttachParams, AttachLoadResult> implements ProgressObservable {
    /**
     * Owns the target file and the observer list for this command. It is built from the same
     * params as the command.
     */
    private final FileReceiver receiver;

    @Override
    protected AttachCommandResult.AttachLoadResult runWithStore(final IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadAttachFile(store);
    }

    @Override
    public void notifyObservers(Object data) {
        notifyProgress((AttachItem) data);
    }

    public ImapLoadAttachCommand(Context context, MailboxContext mailboxContext, AttachParams params, IMAPStore store) {
        super(params, store);
        receiver = new FileReceiver(context, mailboxContext, params);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cancellation is passed on to the receiver as well as to the command itself.
        receiver.cancel();
    }

    protected AttachCommandResult.AttachLoadResult loadAttachFile(final IMAPStore store) throws MessagingException, IOException {
        final AttachCommandResult.AttachLoadResult result;
        if (receiver.hasPrefetchedFile()) {
            final File file = receiver.getFile();
            // One progress event with the whole file length reports the prefetched file as fully
            // loaded.
            receiver.notifyProgress(new AttachItem(file.length()));
            result = new AttachCommandResult.AttachLoadResult(file);
        } else {
            // The parsed key's login is used as the folder name and its message id as the UID.
            final FolderAccountKey key = getValuesConverter().parseMessageId(((AttachParams) getParams()).getMsgId());
            final IMAPFolder folder = (IMAPFolder) store.getFolder(key.getLogin());
            try {
                folder.open(IMAPFolder.READ_ONLY);
                InputStream partStream = getPartStream((IMAPMessage) folder.getMessageByUID(key.getMessageId()));
                receiver.receive(partStream);
                // Success needs both checks: the receiver reports a write, and the file is now
                // present. Anything else becomes an IOException and therefore an ERROR status.
                if (receiver.isWritten() && receiver.hasPrefetchedFile()) {
                    result = new AttachLoadResult(receiver.getFile());
                } else {
                    throw new IOException("Could not receive attachment " + ((AttachParams) getParams()).getPartId());
                }
            } finally {
                closeFolder(folder);
            }
        }
        return result;
    }

    private InputStream getPartStream(IMAPMessage message) throws MessagingException, IOException {
        // The first parsed id is dropped, and only the remaining ids are used as body-part indices
        // starting from the message root. The list must be mutable because it is consumed during
        // the walk.
        ImapMessageSelection partInfo = getValuesConverter().parsePartId(((AttachParams) getParams()).getPartId());
        List<Integer> indices = partInfo.getIds();
        indices.remove(0);
        return findPartStream(message, indices);
    }

    /**
     * Each multipart level consumes one index. For example, with indices [1, 0] the walk takes
     * body part 1, then that part's body part 0, and returns its stream once the list is empty. If
     * indices remain but the current part is not multipart, the structure is rejected. If the list
     * runs out at a multipart part, the whole multipart's stream is returned.
     */
    private InputStream findPartStream(Part part, List<Integer> indices) throws MessagingException, IOException {
        final InputStream stream;
        if (part.isMimeType("multipart/*") && indices.size() > 0) {
            Multipart multipart = (Multipart) part.getContent();
            int index = indices.get(0);
            // Removing the head changes the shared list, so the recursive call sees only the
            // remaining indices.
            indices.remove(0);
            stream = findPartStream(multipart.getBodyPart(index), indices);
        } else if (indices.size() == 0) {
            stream = part.getInputStream();
        } else {
            throw new IOException("Bad message structure");
        }
        return stream;
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        receiver.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        receiver.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachItem>> getObservers() {
        return receiver.getObservers();
    }

    public void notifyProgress(AttachItem item) {
        receiver.notifyProgress(item);
    }

    /**
     * Parameters identifying one attachment download; they also serve as the receiver's input.
     */
    public static class AttachParams implements AttachLoadParams {
        private final String from;
        private final String msgId;
        private final int attachHash;
        private final String fileName;
        private final Attach attach;

        public AttachParams(String from, String msgId, Attach attach) {
            this.from = from;
            this.msgId = msgId;
            // The attach hash and full name are captured once, so equals and hashCode use the
            // values from construction time.
            attachHash = attach.hashCode();
            fileName = attach.getFullName();
            this.attach = attach;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getMsgId() {
            return msgId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public AttachInformation getAttach() {
            return attach;
        }

        public String getPartId() {
            return attach.getPartId();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {
                AttachParams that = (AttachParams) o;
                // The int hash and the strings are compared before the full attach equality check.
                if (attachHash == that.attachHash && from.equals(that.from)) {
                    if (msgId.equals(that.msgId)) {
                        if (fileName.equals(that.fileName)) {
                            result = attach.equals(that.attach);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // All five fields are combined with the 31 multiplier, matching the fields compared in
            // equals.
            int result = from.hashCode();
            result = 31 * result + msgId.hashCode();
            result = 31 * result + attachHash;
            result = 31 * result + fileName.hashCode();
            result = 31 * result + attach.hashCode();
            return result;
        }
    }
}
