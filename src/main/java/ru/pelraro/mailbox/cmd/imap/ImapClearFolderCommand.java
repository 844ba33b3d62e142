/*
 * Permanently empties a named IMAP folder: it opens the folder read-write, marks every message
 * DELETED and expunges, and closes the folder in a finally block.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;

class ImapClearFolderCommand extends ImapCommand<String, AppsFlyerParams> {


    public ImapClearFolderCommand(String folderName, IMAPStore store) {
        super(folderName, store);
    }

    @Override
    protected AppsFlyerParams runWithStore(IMAPStore store) throws MessagingException, IOException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(getParams());
        try {
            folder.open(IMAPFolder.READ_WRITE);
            if (folder.getMessageCount() > 0) {
                // The range 1 to count covers every message because numbering starts at 1. The
                // count is checked first because an empty folder has no such range.
                folder.setFlags(1, folder.getMessageCount(), new Flags(Flags.Flag.DELETED), true);
                folder.expunge();
            }
        } finally {
            closeFolder(folder);
        }

        return new AppsFlyerParams();
    }
}
