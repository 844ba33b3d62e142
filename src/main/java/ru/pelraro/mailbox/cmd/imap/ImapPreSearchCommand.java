/*
 * Runs one IMAP search term over a list of folders and returns a key for every match, sorted
 * across all folders. searchAllFolders visits the folders in list order and checks for
 * cancellation before each one. searchFolder opens each selectable folder read-only, runs the
 * search and fetches only UIDs and dates for the hits. It wraps each hit with its folder in an
 * ImapMessageKey, the key type that ImapSearchCommand takes as input.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

import ru.pelraro.mailbox.content.MailBoxFolder;

class ImapPreSearchCommand extends BaseMessagesFetchCommand {

    public ImapPreSearchCommand(PreSearchParams params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return searchAllFolders(store);
    }

    protected List<ImapMessageKey> searchAllFolders(IMAPStore store)
            throws MessagingException, IOException, CancelledException {
        List<ImapMessageKey> result = new ArrayList<>();
        for (MailBoxFolder folder : ((PreSearchParams) getParams()).folders) {
            checkCancelled();
            Collection<ImapMessageKey> refs = searchFolder(store, folder, ((PreSearchParams) getParams()).term);
            result.addAll(refs);
        }
        // Sorting uses ImapMessageKey's natural order, so keys from different folders can
        // interleave.
        Collections.sort(result);
        return result;
    }

    private Collection<ImapMessageKey> searchFolder(IMAPStore store, MailBoxFolder folder, SearchTerm term)
            throws MessagingException {
        IMAPFolder imapFolder = (IMAPFolder)  store.getFolder(folder.getFullName());
        Collection<ImapMessageKey> collection;
        // Folders marked \Noselect cannot be opened, so they contribute no keys instead of failing
        // the whole search.
        if (Arrays.asList(imapFolder.getAttributes()).contains("\\Noselect")) {
            collection = Collections.emptyList();
        } else {
            try {
                imapFolder.open(Folder.READ_ONLY);
                Message[] preMessages = imapFolder.search(term);
                // Only UID and date are fetched for the hits; the full message content is not
                // fetched here.
                fetchUidAndDate(imapFolder, preMessages);
                collection = new ArrayList<>();
                for (Message message : preMessages) {
                    collection.add(new ImapMessageKey(folder, message));
                }
            } finally {
                closeFolder(imapFolder);
            }
        }
        return collection;
    }

    /**
     * equals and hashCode use the term and the folder list, and need both to be non-null.
     */
    public static class PreSearchParams {
        private final SearchTerm term;
        private final List<MailBoxFolder> folders;

        public PreSearchParams(SearchTerm term, List<MailBoxFolder> folders) {
            this.term = term;
            this.folders = folders;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {
                PreSearchParams that = (PreSearchParams) o;
                if (term.equals(that.term)) {
                    result = folders.equals(that.folders);
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = term.hashCode();
            result = 31 * result + folders.hashCode();
            return result;
        }
    }
}
