/*
 * Sends a message's locally changed flagged and read states to the IMAP server. The message id is
 * parsed into a key whose getLogin value names the folder and whose getMessageId value is the UID.
 * The folder is opened read-write and the message is found by UID. Only the flags whose change
 * bits are set in the local changes bitmask are written.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;

class ImapMarkMailsCommand extends ImapCommand {

    public ImapMarkMailsCommand(MailMessage params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return markMessages(store);
    }

    protected AppsFlyerParams markMessages(IMAPStore store) throws MessagingException, IOException {
        FolderAccountKey key = getValuesConverter().parseMessageId(((MailMessage) getParams()).getId());
        ChangesBitmask localChanges =
                new ChangesBitmask.Builder(((MailMessage) getParams()).getLocalChangesBitmask()).build();
        IMAPFolder folder = (IMAPFolder) store.getFolder(key.getLogin());
        try {
            folder.open(Folder.READ_WRITE);
            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(key.getMessageId());
            if (localChanges.isFlagUnflagChanged()) {
                message.setFlag(Flags.Flag.FLAGGED, ((MailMessage) getParams()).isFlagged());
            }
            if (localChanges.isReadUnreadChanged()) {
                // SEEN is written as the inverse of the unread state.
                message.setFlag(Flags.Flag.SEEN, !((MailMessage) getParams()).isUnread());
            }
        } finally {
            // The folder is closed even when a flag update throws.
            closeFolder(folder);
        }
        return new AppsFlyerParams();
    }
}
