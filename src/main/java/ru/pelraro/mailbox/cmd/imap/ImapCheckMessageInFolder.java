/*
 * Checks whether the newest message in a named IMAP folder has the same subject and sent date as a
 * given MIME message; an empty folder gives false. The folder is opened read-only only when it
 * holds messages, and it is closed in a finally block.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.google.api.client.util.Objects;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

class ImapCheckMessageInFolder extends ImapCommand<ImapCheckMessageInFolder.CheckParams, Boolean> {

    public ImapCheckMessageInFolder(IMAPStore store, CheckParams params) {
        super(params, store);
    }

    @Override
    protected Boolean runWithStore(IMAPStore store) throws MessagingException, IOException {
        Folder folder = store.getFolder(getParams().folderName);
        // The messages are counted before the folder is opened; when the count is zero, the folder
        // is never opened.
        boolean result = folder.getMessageCount() > 0;
        if (result) {
            try {
                folder.open(Folder.READ_ONLY);
                // Message numbers start at 1, so the count addresses the last message in the
                // folder.
                result = matchesSentMessage(folder.getMessage(folder.getMessageCount()));
            } finally {
                closeFolder(folder);
            }
        }
        return result;
    }

    private boolean matchesSentMessage(Message message) throws MessagingException {
        // Objects.equal treats two nulls as equal, so a message with no subject or no date matches
        // another that also lacks it.
        return Objects.equal(getParams().message.getSubject(), message.getSubject())
                && Objects.equal(getParams().message.getSentDate(), message.getSentDate());
    }

    public static class CheckParams {

        private final MimeMessage message;
        private final String folderName;

        public CheckParams(MimeMessage message, String folderName) {
            this.message = message;
            this.folderName = folderName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CheckParams that = (CheckParams) o;

            return message.equals(that.message) && folderName.equals(that.folderName);
        }

        @Override
        public int hashCode() {
            int result = message.hashCode();
            result = 31 * result + folderName.hashCode();
            return result;
        }
    }
}
