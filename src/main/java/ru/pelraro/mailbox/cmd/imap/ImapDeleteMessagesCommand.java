/*
 * Deletes messages by UID from one IMAP folder. It opens the folder read-write, flags the messages
 * as deleted and closes the folder with expunge so the server removes them, then returns an empty
 * AppsFlyerParams as the value. DeleteParams holds the folder name and a copy of the UIDs, and it
 * compares instances by their contents.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.Arrays;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;

class ImapDeleteMessagesCommand extends ImapCommand<ImapDeleteMessagesCommand.DeleteParams, AppsFlyerParams> {
    @Override
    protected AppsFlyerParams runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return deleteMessages(store);
    }

    public ImapDeleteMessagesCommand(DeleteParams params, IMAPStore store) {
        super(params, store);
    }

    protected AppsFlyerParams deleteMessages(final IMAPStore store) throws MessagingException, IOException {
        // The cast to IMAPFolder is needed for the UID-based message lookup below.
        final IMAPFolder folder = (IMAPFolder) store.getFolder(((DeleteParams) getParams()).folderName);
        try {
            folder.open(Folder.READ_WRITE);
            Message[] messages = folder.getMessagesByUID(((DeleteParams) getParams()).uids);
            // This only marks the messages; they are actually removed when the folder is closed
            // with expunge.
            folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
        } finally {
            // The expunge close runs even if flagging failed. If open() itself failed, closeFolder
            // skips the close.
            closeFolderWithExpunge(folder);
        }
        return new AppsFlyerParams();
    }

    public static class DeleteParams {
        private final String folderName;
        private final long[] uids;

        public DeleteParams(String folderName, long[] uids) {
            this.folderName = folderName;
            // Copying the array keeps later changes to the caller's array from altering equals and
            // hashCode.
            this.uids = Arrays.copyOf(uids, uids.length);
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {
                DeleteParams that = (DeleteParams) o;
                if (folderName.equals(that.folderName)) {
                    result = Arrays.equals(uids, that.uids);
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = folderName.hashCode();
            // Arrays.hashCode pairs with the Arrays.equals used in equals, so equal UID contents
            // give equal hashes.
            result = 31 * result + Arrays.hashCode(uids);
            return result;
        }
    }
}
