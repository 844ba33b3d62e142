/*
 * Moves messages given by UID from one IMAP folder to another and reports which new UIDs they
 * received. moveMessages does nothing when source and target are equal or no UIDs are given.
 * Otherwise chooseMoveStrategy uses the server's MOVE command when it is advertised, and copies
 * then deletes when it is not. Either path returns AppendUID records only when the server also has
 * UIDPLUS; without them the UidMapping stays empty. copyThenDelete undoes its own steps when
 * deleting from the source fails.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImapMoveMessageCommand")
class ImapMoveMessageCommand extends ImapCommand {

    public ImapMoveMessageCommand(MoveParams params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return moveMessages(store);
    }

    /**
     * Source UIDs come from the request and target UIDs from the AppendUID records, and mapUids
     * receives the two lists in that order.
     */
    protected UidMapping moveMessages(IMAPStore store)
            throws MessagingException, IOException {
        UidMapping result = new UidMapping();
        if (!((MoveParams) getParams()).targetFolder.equals(((MoveParams) getParams()).sourceFolder)
                && ((MoveParams) getParams()).uids.length > 0) {
            AppendUID[] appendUids = chooseMoveStrategy(store);
            if (appendUids != null) {
                result.mapUids(
                        result.uidsFromLongs(((MoveParams) getParams()).sourceFolder, ((MoveParams) getParams()).uids),
                        result.uidsFromAppend(((MoveParams) getParams()).targetFolder, appendUids));
            }
        }
        return result;
    }

    private AppendUID[] chooseMoveStrategy(IMAPStore store) throws MessagingException {
        return store.hasCapability("MOVE") ? moveWithMoveCapability(store) : copyThenDelete(store);
    }

    /**
     * Returns null when UIDPLUS is absent, because moveMessages then gives back no UIDs.
     */
    private AppendUID[] moveWithMoveCapability(IMAPStore store) throws MessagingException {
        IMAPFolder sourceFolder = (IMAPFolder) store.getFolder(((MoveParams) getParams()).sourceFolder);
        try {
            Folder targetFolder = store.getFolder(((MoveParams) getParams()).targetFolder);
            sourceFolder.open(Folder.READ_WRITE);
            Message[] messages = getMessagesByUids(sourceFolder, ((MoveParams) getParams()).uids);
            if (getStore().hasCapability("UIDPLUS")) {
                return sourceFolder.moveUIDMessages(messages, targetFolder);
            } else {
                sourceFolder.moveMessages(messages, targetFolder);
            }
        } finally {
            closeFolderWithExpunge(sourceFolder);
        }
        return null;
    }

    /**
     * Copies to the target, then flags the source messages deleted and expunges them. If flagging
     * or expunging throws, the flag is cleared, the source is closed, and the copies are deleted
     * from the target when UIDPLUS supplied their UIDs. The exception is then rethrown. Copies
     * made without UIDPLUS have no known UIDs and remain in the target.
     */
    private AppendUID[] copyThenDelete(IMAPStore store) throws MessagingException {
        IMAPFolder sourceFolder = (IMAPFolder) store.getFolder(((MoveParams) getParams()).sourceFolder);
        IMAPFolder targetFolder = (IMAPFolder) store.getFolder(((MoveParams) getParams()).targetFolder);
        try {
            AppendUID[] appendUids = null;
            sourceFolder.open(Folder.READ_WRITE);
            Message[] messages = getMessagesByUids(sourceFolder, ((MoveParams) getParams()).uids);
            if (getStore().hasCapability("UIDPLUS")) {
                appendUids = sourceFolder.copyUIDMessages(messages, targetFolder);
            } else {
                sourceFolder.copyMessages(messages, targetFolder);
            }
            try {
                sourceFolder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                sourceFolder.expunge();
            } catch (MessagingException ex) {
                // Clearing the flag before the folder is closed keeps the messages that were not
                // moved in the source.
                sourceFolder.setFlags(messages, new Flags(Flags.Flag.DELETED), false);
                closeFolder(sourceFolder);
                if (appendUids != null) {
                    deleteByUids(targetFolder, extractUids(appendUids));
                }
                throw ex;
            }
            return appendUids;
        } finally {
            closeFolderWithExpunge(sourceFolder);
        }
    }

    /**
     * Opens the folder read-write, flags the given UIDs deleted and leaves their removal to
     * closeFolderWithExpunge. UIDs no longer present in the folder are skipped.
     */
    private void deleteByUids(IMAPFolder folder, long[] uids)
            throws MessagingException {
        try {
            folder.open(Folder.READ_WRITE);
            folder.setFlags(getMessagesByUids(folder, uids), new Flags(Flags.Flag.DELETED), true);
        } finally {
            closeFolderWithExpunge(folder);
        }
    }

    /**
     * Looks up messages by UID and drops lookups that came back null, so the result can be shorter
     * than the UID array.
     */
    private Message[] getMessagesByUids(IMAPFolder sourceFolder, long[] uids) throws MessagingException {
        Message[] resultMessages = sourceFolder.getMessagesByUID(uids);
        List<Message> messageList = new ArrayList<>(resultMessages.length);
        for (int i = 0; i < resultMessages.length; i++) {
            // Message could be null if for some reason folder does not contain desired messages
            Message message = resultMessages[i];
            if (message != null) {
                messageList.add(resultMessages[i]);
            }
        }
        return messageList.toArray(new Message[messageList.size()]);
    }

    /**
     * Collects the new UID from each AppendUID record, keeping their order.
     */
    private long[] extractUids(AppendUID[] appendUids) {
        long[] result = new long[appendUids.length];
        for (int i = 0; i < appendUids.length; i++) {
            result[i] = appendUids[i].uid;
        }
        return result;
    }

    /**
     * Request for a move. The UID array is copied on construction, so later changes to the
     * caller's array do not reach it. equals compares UIDs by content and needs non-null folder
     * names.
     */
    public static class MoveParams {

        private final long[] uids;
        private final String sourceFolder;
        private final String targetFolder;

        public MoveParams(long[] uids, String fromFolder, String toFolder) {
            this.uids = Arrays.copyOf(uids, uids.length);
            this.sourceFolder = fromFolder;
            this.targetFolder = toFolder;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {
                MoveParams that = (MoveParams) o;
                if (Arrays.equals(uids, that.uids)) {
                    if (sourceFolder.equals(that.sourceFolder)) {
                        result = targetFolder.equals(that.targetFolder);
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(uids);
            result = 31 * result + sourceFolder.hashCode();
            result = 31 * result + targetFolder.hashCode();
            return result;
        }
    }
}
