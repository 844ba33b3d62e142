/*
 * Sets the IMAP ANSWERED flag on one message, identified by a FolderAccountKey whose getLogin
 * value names the folder and whose getMessageId value is the UID.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;

class ImapMarkMessageAsAnsweredCommand extends ImapCommand {

    public ImapMarkMessageAsAnsweredCommand(FolderAccountKey params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return markAsAnswered(store);
    }

    protected AppsFlyerParams markAsAnswered(IMAPStore store)
            throws MessagingException, IOException, CancelledException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(((FolderAccountKey) getParams()).getLogin());
        try {
            // Read-write mode is needed to change flags; the folder is closed in finally whether
            // or not the update succeeds.
            folder.open(Folder.READ_WRITE);
            Message message = folder.getMessageByUID(((FolderAccountKey) getParams()).getMessageId());
            message.setFlags(new Flags(Flags.Flag.ANSWERED), true);
        } finally {
            closeFolder(folder);
        }
        return new AppsFlyerParams();
    }
}
