/*
 * Loads one page of messages from an IMAP folder for a requested offset range and returns them
 * with the folder's current server counts. loadMessages resolves the folder named in LoadParams
 * and builds a copy of the request's folder that carries the total and unread counts. It then
 * opens the folder read-only, picks the requested messages through fetchMessagesInRange and passes
 * them to the inherited fetchMessages for conversion. fetchMessagesInRange takes a block of the
 * newest messages and fetches their internal dates, plus UIDs only for messages that share a date.
 * It sorts the block with MessageDateAndUidComparator before cutting the requested offsets out of
 * it.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.MessageDateAndUidComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoadMessagesCommand")
class ImapLoadMessagesCommand extends BaseMessagesFetchCommand {

    public ImapLoadMessagesCommand(LoadParams params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadMessages(store);
    }

    /**
     * Returns a LoadResult whose folder carries the server counts whenever messages are loaded;
     * once the message branch is entered the folder is closed in finally.
     */
    protected LoadResult loadMessages(IMAPStore store) throws MessagingException, CancelledException {
        String.format("Processing request for messages range %d:%d in folder %s",
                ((LoadParams) getParams()).getRange().getOffset(), ((LoadParams) getParams()).getRange().getLast(),
                ((LoadParams) getParams()).getFolder().getFullName());
        Folder folder = store.getFolder(((LoadParams) getParams()).getFolder().getFullName());
        LoadResult result;
        // A folder that cannot hold messages, or holds none, is never opened; the caller gets the
        // request's own folder object and an empty list.
        if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && folder.getMessageCount() > 0) {
            try {
                MailBoxFolder newFolder = buildFolderInfo(folder);
                folder.open(Folder.READ_ONLY);
                Message[] newMessages = fetchMessagesInRange(folder, ((LoadParams) getParams()).getRange());
                // Cancellation is checked after the date and UID work and before the per-message
                // fetch and conversion.
                checkCancelled();
                List<MailMessage> messages = fetchMessages(folder, ((LoadParams) getParams()).folder, newMessages);
                result = new LoadResult(newFolder, messages);
            } finally {
                closeFolder(folder);
            }
        } else {
            result = new LoadResult(((LoadParams) getParams()).folder, Collections.<MailMessage>emptyList());
        }
        return result;
    }

    /**
     * Copies the request folder's fields into a new object through MailBoxFolder.map and
     * overwrites only the total and unread counts with the server's values.
     */
    private MailBoxFolder buildFolderInfo(Folder folder) throws MessagingException {
        MailBoxFolder newFolder = new MailBoxFolder();
        MailBoxFolder.map(((LoadParams) getParams()).folder, newFolder);
        newFolder.setMessagesCount(folder.getMessageCount());
        newFolder.setUnreadMessagesCount(folder.getUnreadMessageCount());
        return newFolder;
    }

    /**
     * Requested offsets index into the sorted block, not into IMAP sequence numbers. The block is
     * taken from the end of the folder, where the highest sequence numbers are.
     */
    private Message[] fetchMessagesInRange(Folder folder, Range totalRange) throws MessagingException {
        Range maxAvailableRange = Range.of(0, folder.getMessageCount());
        // Clips the request to the folder size, so a request reaching past the last message yields
        // fewer messages.
        Range availableRange = totalRange.intersect(maxAvailableRange);
        // round the end of the requested range up to a whole block of 500 messages
        Range timetableRange = Range.of(0, (availableRange.getLast() / 500 + 1) * 500)
                .intersect(maxAvailableRange).shift(1);
        // Moves the 1-based block so it ends at the folder's last message. Example: with 1200
        // messages and a request for offsets 10..29, the rounded block is 0..499, shifted to
        // 1..500, then moved by 1200-500=700 to sequence numbers 701..1200, which is 500 messages.
        // A request reaching offset 500 rounds up to a 1000-message block.
        Range imapRange = timetableRange.shift(maxAvailableRange.getLength() - timetableRange.getLast());
        long startTimeTable = System.currentTimeMillis();
        Message[] timeTableMessages = folder.getMessages(imapRange.getOffset(), imapRange.getLast());
        // Only internal dates are fetched for the whole block; they feed the sort below.
        fetchInternalDate(folder, timeTableMessages);
        // Search duplicates for additional fetch
        Message[] additionalFetch = findDuplicateDateMessages(timeTableMessages);
        fetchUid(folder, additionalFetch);
        // Messages with equal internal dates need their UIDs to be ordered, and those UIDs were
        // fetched just above.
        Arrays.sort(timeTableMessages, new MessageDateAndUidComparator());
        Message[] newMessages = new Message[availableRange.getLength()];
        // The rounded block always reaches at least one past the last requested offset, so this
        // copy stays within the sorted array.
        System.arraycopy(timeTableMessages, availableRange.getOffset(), newMessages, 0, newMessages.length);
        final long fetchTimeTable = System.currentTimeMillis() - startTimeTable;
        // The divisor is positive, because this method runs only for folders that hold at least
        // one message.
        final float approxItemFetch = ((float) fetchTimeTable) / timeTableMessages.length;
        String.format("Time table fetch took %dms. Approx. %sms per item. %d items fetched.", fetchTimeTable,
                        approxItemFetch, timeTableMessages.length);
        return newMessages;
    }

    /**
     * Returns every message whose received date occurs more than once in the input, in input
     * order. Example: dates A, B, A, C, A give the repeated set {A} and return the three A
     * messages. Two passes are needed because the first message with a date is not known to be a
     * repeat when it is seen.
     */
    private Message[] findDuplicateDateMessages(Message[] messages) throws MessagingException {
        // два сообщения могут иметь одинаковый internal date
        // их нужно получить по uid
        Set<Date> duplicateSearch = new HashSet<>();
        Set<Date> duplicates = new HashSet<>();
        for (Message message : messages) {
            Date receivedDate = message.getReceivedDate();
            if (duplicateSearch.contains(receivedDate)) {
                duplicates.add(receivedDate);
            } else {
                duplicateSearch.add(receivedDate);
            }
        }
        // The capacity assumes about two messages per repeated date.
        List<Message> duplicateMessages = new ArrayList<>(duplicates.size() * 2);
        for (Message message : messages) {
            if (duplicates.contains(message.getReceivedDate())) {
                duplicateMessages.add(message);
            }
        }
        return duplicateMessages.toArray(new Message[duplicateMessages.size()]);
    }

    /**
     * Request for one folder and an offset range. equals and hashCode dereference both fields, so
     * neither may be null when params are compared or hashed; toString shows only the range.
     */
    public static class LoadParams  {
        private final MailBoxFolder folder;
        private final Range range;

        public LoadParams(MailBoxFolder folder, Range range) {
            this.folder = folder;
            this.range = range;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }

        public Range getRange() {
            return range;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mSelectRange=" + range +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {
                LoadParams params = (LoadParams) o;
                if (folder.equals(params.folder)) {
                    result = range.equals(params.range) ;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = folder.hashCode();
            result = 31 * result + range.hashCode();
            return result;
        }
    }

    public static class LoadResult  {

        private final MailBoxFolder folder;
        private final List<MailMessage> messages;

        public LoadResult(MailBoxFolder folder, List<MailMessage> messages) {
            this.folder = folder;
            this.messages = messages;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }
}
