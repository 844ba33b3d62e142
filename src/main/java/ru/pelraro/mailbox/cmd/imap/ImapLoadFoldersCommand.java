/*
 * Loads the whole IMAP folder tree of one account, given by the login in the params, into a flat
 * depth-first list of MailBoxFolder entries. Each entry's index equals its position in that list.
 * Folder ids come first from the provider info found by the login's domain, then from IMAP
 * special-use attributes, and last from a UniqueIdGenerator seeded with the fixed ids. Message
 * counters are read unless SKIP_COUNTERS is chosen. When the result is stored, an analytics event
 * is sent if any standard id for inbox, spam, sent, drafts or trash is missing.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoadFoldersCommand")
class ImapLoadFoldersCommand extends ImapCommand<String, List<MailBoxFolder>> {
    /**
     * Per-command generator that gives the last-resort ids. initDefaultIds seeds it before any
     * folder is mapped.
     */
    private final UniqueIdGenerator folderIdMapper = new UniqueIdGenerator();
    private final Context context;
    private final ProvidersInfoStorage storage;
    private final RequestStrategy strategy;

    @Override
    protected List<MailBoxFolder> runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadFolders(store);
    }

    @Override
    protected void setResult(Object result) {
        // Routes every result through onResultReady, which stores it and runs the matching check.
        onResultReady((CommandStatus) result);
    }

    public ImapLoadFoldersCommand(Context context, ProvidersInfoStorage storage, String login, IMAPStore store, RequestStrategy strategy) {
        super(login, store);
        this.context = context;
        this.storage = storage;
        this.strategy = strategy;
    }

    public ImapLoadFoldersCommand(Context context, ProvidersInfoStorage storage, String login, IMAPStore store) {
        this(context, storage, login, store, RequestStrategy.DEFAULT);
    }

    protected List<MailBoxFolder> loadFolders(final IMAPStore store) throws MessagingException, CancelledException {
        // A null provider is allowed; resolveFolderId then falls back to attributes and generated
        // ids.
        final MailProvider provider = resolveProviderInfo();
        initDefaultIds();
        final List<MailBoxFolder> result = new ArrayList<MailBoxFolder>();
        // Starting at the root folder with a null parent keeps top-level folders from being marked
        // as subfolders.
        collectFolders(result, provider, (IMAPFolder) store.getDefaultFolder(), null);
        return result;
    }

    private MailProvider resolveProviderInfo() throws MessagingException {
        MailProvider result;
        try {
            final String[] parts = ((String) getParams()).split("@");
            final String domain = parts[parts.length - 1];
            result = storage.findProviderInfo(domain);
        } catch (ProvidersInfoStorage.SearchException e) {
            // A lookup failure becomes a MessagingException, so the command ends with an ERROR
            // status.
            throw new MessagingException("Cannot read domain info", e);
        }
        return result;
    }

    private void initDefaultIds() {
        // Registers with the generator the same fixed ids that resolveFolderId and
        // resolveIdByAttributes assign to standard folders.
        folderIdMapper.addIds(500009L, 500002L, 0L, 500000L, 500001L, 950L);
    }

    private void collectFolders(final List<MailBoxFolder> result, MailProvider provider, final IMAPFolder parent, MailBoxFolder parentFolder)
            throws MessagingException, CancelledException {
        // Cancellation is checked before listing and again before each folder, so a long tree walk
        // can stop between folders.
        checkCancelled();
        for (Folder folder : parent.list()) {
            IMAPFolder imapFolder = (IMAPFolder) folder;
            checkCancelled();
            try {
                // The index is set before the recursion, so a parent precedes its children. For
                // example, folders A, A/B and C get indices 0, 1 and 2. A MessagingException from
                // createFolder drops that folder and its subtree, and the loop goes on with the
                // siblings.
                MailBoxFolder mailBoxFolder = createFolder(provider, imapFolder);
                mailBoxFolder.setIndex(result.size());
                result.add(mailBoxFolder);
                collectSubFolders(result, provider, imapFolder, mailBoxFolder);
                if (parentFolder != null) {
                    mailBoxFolder.setSubFolder(true);
                    mailBoxFolder.setParentId(parentFolder.getId());
                }
            } catch (MessagingException e) {
                // skip this folder and continue with the rest
            }
        }
    }

    /**
     * The IMAP \HasNoChildren attribute lets the walk skip a LIST request for leaf folders.
     */
    private boolean hasNoChildren(final IMAPFolder folder) throws MessagingException {
        boolean result = false;
        String[] attributes = folder.getAttributes();
        for (final String attr : attributes) {
            if ("\\HasNoChildren".equals(attr)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private MailBoxFolder createFolder(final MailProvider provider, final IMAPFolder folder) throws MessagingException {
        final MailBoxFolder mailBoxFolder = new MailBoxFolder();
        mailBoxFolder.setName(folder.getName());
        final String path = folder.getFullName();
        // An empty full name falls back to the short name.
        mailBoxFolder.setFullName(TextUtils.isEmpty(path) ? mailBoxFolder.getName() : path);
        mailBoxFolder.setAccountName((String) getParams());
        mailBoxFolder.setId(resolveFolderId(provider, folder));
        mailBoxFolder.setAccessType(0);
        // Under SKIP_COUNTERS the counters are left as MailBoxFolder's defaults. Otherwise folders
        // that cannot hold messages get 0.
        if (strategy != RequestStrategy.SKIP_COUNTERS) {
            if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                mailBoxFolder.setMessagesCount(folder.getMessageCount());
                mailBoxFolder.setUnreadMessagesCount(folder.getUnreadMessageCount());
            } else {
                mailBoxFolder.setMessagesCount(0);
                mailBoxFolder.setUnreadMessagesCount(0);
            }
        }
        return mailBoxFolder;
    }

    private void collectSubFolders(final List<MailBoxFolder> result, MailProvider provider, final IMAPFolder imapFolder, MailBoxFolder folder)
            throws MessagingException, CancelledException {
        // The walk recurses only when the folder can hold folders and the server has not marked it
        // childless.
        if ((imapFolder.getType() & Folder.HOLDS_FOLDERS) != 0 && !hasNoChildren(imapFolder)) {
            collectFolders(result, provider, imapFolder, folder);
        }
    }

    /**
     * Priority order: the name INBOX in any case gives 0 at once, then the provider mapping, then
     * the attributes, then a generated id, with -1 meaning not found. For example, a folder "Sent"
     * with no provider entry but a \Sent attribute gets 500000.
     */
    private long resolveFolderId(MailProvider provider, IMAPFolder folder) throws MessagingException {
        long result;
        if ("INBOX".equalsIgnoreCase(folder.getName())) {
            result = 0L;
        } else {
            if (provider != null) {
                result = provider.getMailboxId(folder.getFullName());
            } else {
                result = -1L;
            }
            if (result == -1L) {
                result = resolveIdByAttributes(folder);
            }
            if (result == -1L) {
                result = folderIdMapper.nextUniqueId(folder.getName());
            }
        }
        return result;
    }

    private long resolveIdByAttributes(IMAPFolder folder) throws MessagingException {
        long result = -1L;
        String[] attributes = folder.getAttributes();
        for (String attribute : attributes) {
            // The first recognized attribute wins: unknown ones continue the loop and a match
            // breaks out of it. Spam and Junk both map to 950.
            switch (attribute) {
                case "\\Inbox":
                    result = 0L;
                    break;
                case "\\Drafts":
                    result = 500001L;
                    break;
                case "\\Trash":
                    result = 500002L;
                    break;
                case "\\Sent":
                    result = 500000L;
                    break;
                case "\\Spam":
                case "\\Junk":
                    result = 950L;
                    break;
                default:
                    continue;
            }
            break;
        }
        return result;
    }

    public String getDomain() {
        // Takes the text right after the first "@" of the login.
        return ((String) getParams()).split("@")[1];
    }

    public Context getContext() {
        return context;
    }

    @Analytics
    protected synchronized void onResultReady(CommandStatus<? extends List<MailBoxFolder>> result) {
        super.setResult(result);
        Context ctx = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("domain", String.valueOf(getDomain()));
        MatchingChecker checker = new MatchingChecker();
        params.put("folder", String.valueOf(checker.formatUnmatchedIds(result)));
        boolean matchingOk = checker.isMatchingOk();
        if (!(ctx instanceof NullContextWrapper) && !matchingOk) {
            AnalyticsHolder.getLogger(ctx).logEvent("IMAPmatchingError_Error", params);
        }
    }

    public enum RequestStrategy {
        DEFAULT,
        SKIP_COUNTERS
    }

    /**
     * Holds state between calls: isMatchingOk reflects the last formatUnmatchedIds call and is
     * true before any call.
     */
    public static class MatchingChecker {
        private boolean hasUnmatched;

        public String formatUnmatchedIds(CommandStatus<? extends List<MailBoxFolder>> result) {
            String unmatchedIds = null;
            // A non-OK status gives a null list of ids and counts as matching, so failed loads
            // raise no matching event.
            if (result instanceof CommandStatus.OK) {
                Set<Long> foundIds = findUnmatchedIds(result.getData());
                hasUnmatched = !foundIds.isEmpty();
                unmatchedIds = TextUtils.join(",", foundIds);
            } else {
                hasUnmatched = false;
            }
            return unmatchedIds;
        }

        private Set<Long> findUnmatchedIds(List<MailBoxFolder> folders) {
            // Removing every found id leaves only the missing ones, in insertion order. For
            // example, folders with ids 0, 500000 and 500002 leave 950 and 500001, which are
            // formatted as "950,500001".
            Set<Long> foundIds = new LinkedHashSet<>(Arrays.asList(0L,
                    950L, 500000L, 500001L, 500002L));
            for (MailBoxFolder folder : folders) {
                foundIds.remove(folder.getId());
            }
            return foundIds;
        }

        public boolean isMatchingOk() {
            return !hasUnmatched;
        }
    }
}
