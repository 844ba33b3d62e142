/*
 * Loads full messages for one page of a list of message keys. searchAndMap cuts the requested page
 * out of the key list and groups it by folder. It opens each folder read-only once and fetches
 * that folder's messages by their stored message numbers through the inherited fetchMessages. It
 * then rebuilds the page in the original key order. SearchResult returns that page together with
 * the count of all keys.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

class ImapSearchCommand extends BaseMessagesFetchCommand {

    public ImapSearchCommand(IMAPStore store, SearchParams params) {
        super(params, store);
    }

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return searchAndMap(store);
    }

    /**
     * Within each folder group, messages are matched to keys by index, so this relies on
     * fetchMessages returning one message per input message in the same order. A key that appears
     * twice maps to one entry and is emitted twice.
     */
    protected SearchResult searchAndMap(IMAPStore store)
            throws MessagingException, IOException, CancelledException {
        List<ImapMessageKey> allRefs = ((SearchParams) getParams()).refs;
        List<ImapMessageKey> requestedRefs = sliceRequested(allRefs);
        Map<ImapMessageKey, MailMessage> messageMap = new HashMap<>();
        //iterate by folder
        Map<MailBoxFolder, List<ImapMessageKey>> refMap = groupByFolder(requestedRefs);
        for (Map.Entry<MailBoxFolder, List<ImapMessageKey>> entry : refMap.entrySet()) {
            checkCancelled();
            List<MailMessage> messages = searchInFolder(store, entry.getKey(), entry.getValue());
            for (int i = 0; i < entry.getValue().size(); i++) {
                messageMap.put(entry.getValue().get(i), messages.get(i));
            }
        }
        List<MailMessage> result = new ArrayList<>(messageMap.size());
        for (ImapMessageKey key : requestedRefs) {
            result.add(messageMap.get(key));
        }
        return new SearchResult(result, allRefs.size());
    }

    private List<ImapMessageKey> sliceRequested(List<ImapMessageKey> allRefs) {
        // start is 1-based, so it is turned into a 0-based offset. Example: start 21 and count 20
        // give Range.ofPage(20, 20).
        Range searchRange = Range.ofPage(((SearchParams) getParams()).start - 1, ((SearchParams) getParams()).count);
        return searchRange.subList2(allRefs);
    }

    /**
     * Keeps each folder's keys in page order and relies on MailBoxFolder's equals and hashCode to
     * group them.
     */
    private Map<MailBoxFolder, List<ImapMessageKey>> groupByFolder(List<ImapMessageKey> refs) {
        Map<MailBoxFolder, List<ImapMessageKey>> refMap = new HashMap<>();
        for (ImapMessageKey ref : refs) {
            MailBoxFolder folder = ref.getFolder();
            List<ImapMessageKey> refList = refMap.get(folder);
            if (refList == null) {
                refList = new ArrayList<>();
                refMap.put(folder, refList);
            }
            refList.add(ref);
        }
        return refMap;
    }

    /**
     * Opens the folder once per group and closes it in finally.
     */
    private List<MailMessage> searchInFolder(IMAPStore store, MailBoxFolder mailBoxFolder,
                                             List<ImapMessageKey> refs) throws MessagingException {
        Folder folder = store.getFolder(mailBoxFolder.getFullName());
        try {
            folder.open(Folder.READ_ONLY);
            Message[] messages = fetchMessagesByRef(folder, refs);
            return fetchMessages(folder, mailBoxFolder, messages);
        } finally {
            closeFolder(folder);
        }
    }

    /**
     * Messages are looked up by the sequence number stored in each key, not by UID, and the array
     * keeps key order.
     */
    private Message[] fetchMessagesByRef(Folder folder, List<ImapMessageKey> imapRefs) throws MessagingException {
        Message[] messages = new Message[imapRefs.size()];
        for (int i = 0; i < imapRefs.size(); i++) {
            ImapMessageKey ref = imapRefs.get(i);
            messages[i] = folder.getMessage(ref.getMessageNumber());
        }
        return messages;
    }

    /**
     * start is 1-based. equals and hashCode use all three fields and need refs to be non-null.
     */
    public static class SearchParams  {

        private final int start;
        private final int count;
        private final List<ImapMessageKey> refs;

        public SearchParams(int start, int count, List<ImapMessageKey> refs) {
            this.start = start;
            this.count = count;
            this.refs = refs;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {
                SearchParams that = (SearchParams) o;
                if (start == that.start) {
                    if (count == that.count) {
                        result = refs.equals(that.refs);
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + count;
            result = 31 * result + refs.hashCode();
            return result;
        }
    }

    /**
     * totalCount is the size of the whole key list, not of this page.
     */
    public static class SearchResult {

        private final List<MailMessage> messages;
        private final int totalCount;

        public SearchResult(List<MailMessage> messages, int totalCount) {
            this.messages = messages;
            this.totalCount = totalCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }
}
