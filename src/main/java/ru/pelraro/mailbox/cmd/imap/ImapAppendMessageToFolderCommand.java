/*
 * Uploads a MIME message to a named IMAP folder and reports attachment progress through the
 * observer registered when the command is built. The message is wrapped in an
 * ObservableImapMessage, the requested flags are set on it, and it is appended to the folder found
 * by name in the store. The result is an empty AppsFlyerParams.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents;

class ImapAppendMessageToFolderCommand extends ImapCommand<ImapAppendMessageToFolderCommand.AppendParams, AppsFlyerParams> {

    private final ObservableImapMessage message;

    public ImapAppendMessageToFolderCommand(AppendParams params, IMAPStore store, ProgressObserver<AttachmentEvents.AttachmentProgress> progressObserver) {
        super(params, store);
        // The wrapper is made once per command, so the observer is attached before any execution.
        this.message = new ObservableImapMessage(params.message);
        message.addObserver(progressObserver);
    }

    @Override
    protected AppsFlyerParams runWithStore(IMAPStore store) throws MessagingException, IOException {
        // Passing true sets the given flags and leaves flags already on the message unchanged.
        message.setFlags(getParams().flags, true);
        Folder folder = store.getFolder(getParams().folderName);
        folder.appendMessages(new Message[]{message});
        return new AppsFlyerParams();
    }

    /**
     * All three fields are dereferenced in equals and hashCode, so none may be null.
     */
    public static class AppendParams {

        private final MimeMessage message;
        private final String folderName;
        private final Flags flags;

        public AppendParams(MimeMessage message, String folderName, Flags flags) {
            this.message = message;
            this.folderName = folderName;
            this.flags = flags;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppendParams params = (AppendParams) o;

            return message.equals(params.message) && folderName.equals(params.folderName) && flags.equals(params.flags);

        }

        @Override
        public int hashCode() {
            int result = message.hashCode();
            result = 31 * result + folderName.hashCode();
            result = 31 * result + flags.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mMessage=" + message +
                    ", mFolderName='" + folderName + '\'' +
                    ", mFlags=" + flags +
                    '}';
        }
    }
}
