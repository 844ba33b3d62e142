/*
 * Keeps an in-memory cache of mail messages. Besides the base class's id-keyed store and field
 * indexes, it groups messages by account name and folder id into sorted lists that back folder
 * listings. Every insert goes through putInternal, which adds the message to its folder list,
 * snapshots its folder and thread under an (account, message id) key, then hands it to the base
 * class; removeInternal undoes the same steps. updateInternal uses those snapshots to move a
 * message between folder lists when its folder changed, then removes and re-puts it. The nested
 * index holder decides which message fields are searchable and how each is indexed.
 */
package ru.pelraro.mailbox.content.cache;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.mailbox.content.impl.SortedList;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailMessageCacheMap")
public class MailMessageCacheMap extends BaseIndexedCache<MailMessage, Integer> {

    /**
     * Account name to folder id to that folder's messages. getAll looks accounts up by the current
     * profile login, so only messages whose account name equals that login appear in listings.
     */
    private final Map<String, Map<Long, SortedList<MailMessage>>> mTree = new HashMap<String, Map<Long, SortedList<MailMessage>>>();
    /**
     * Folder and thread snapshot of each cached message, keyed by account and server message id
     * rather than by the generated cache id; updateMail compares it with the message to detect a
     * move.
     */
    private final Map<MessageKey, MessageChanges> mMessageChangesMap = new HashMap<MessageKey, MessageChanges>();
    /**
     * Supplies each folder's last message id, which getAll uses to decide how far a listing
     * extends.
     */
    private final FoldersCache mFoldersCache;

    public MailMessageCacheMap(MailboxContext context, ResourceObservable resourceObservable, FoldersCache foldersCache) {
        super(context, resourceObservable, new MailMessageIndexHolder());
        mFoldersCache = foldersCache;
    }

    /**
     * Returns the live list for the folder, creating and storing an empty one on first use so
     * callers can add to it directly.
     */
    private SortedList<MailMessage> getMessagesInFolderOrAddEmpty(Map<Long, SortedList<MailMessage>> folderIdListMap, long folderId) {
        SortedList<MailMessage> messages = folderIdListMap.get(folderId);
        if (messages == null) {
            messages = new SortedList<MailMessage>();
            folderIdListMap.put(folderId, messages);
        }
        return messages;
    }

    @Override
    protected void putInternal(Integer id, MailMessage message) {
        Map<Long, SortedList<MailMessage>> folderIdListMap = mTree.get(message.getAccountName());
        if (folderIdListMap == null) {
            folderIdListMap = new HashMap<Long, SortedList<MailMessage>>();
            mTree.put(message.getAccountName(), folderIdListMap);
        }
        getMessagesInFolderOrAddEmpty(folderIdListMap, message.getFolderId()).add(message);
        mMessageChangesMap.put(new MessageKey(message.getAccountName(), message.getId()),
                new MessageChanges(new MessageInitialValue(message.getAccountName(), message.getFolderId(), message.getMailThreadId()),
                        message));
        super.putInternal(id, message);
    }

    @Override
    public MailMessage get(Integer id) {
        return super.get(id);
    }

    @Override
    protected void removeInternal(Integer id) {
        // The message is looked up before the base class drops it, because its account, folder and
        // id are needed to find the list and snapshot to clean up; an unknown id goes straight to
        // the base removal.
        MailMessage message = super.get(id);
        if (message != null) {
            mMessageChangesMap.remove(new MessageKey(message.getAccountName(), message.getId()));

            Map<Long, SortedList<MailMessage>> folderIdListMap = mTree.get(message.getAccountName());
            if (folderIdListMap != null) {
                SortedList<MailMessage> messagesList = folderIdListMap.get(message.getFolderId());
                if (messagesList != null) {
                    messagesList.remove(message);
                }
            }
        }
        super.removeInternal(id);
    }

    @Override
    protected void notifyChanged() {
        notifyResourceChanged(new SimpleCacheImpl.UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(MailMessageCacheMap.this.getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        mTree.clear();
        mMessageChangesMap.clear();
        super.clear();
        notifyResourceInvalidated(new SimpleCacheImpl.UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(MailMessageCacheMap.this.getContext().getProfile().getLogin());
            }
        });
    }

    /**
     * A maxCount of -1 leaves the folder's last message id as the only bound.
     */
    public List<MailMessage> getAll(long folderId) {
        return getAll(folderId, -1);
    }

    /**
     * Returns an unmodifiable list of the current profile's messages in the folder, or an empty
     * modifiable list when there is no profile, account map or folder list. The cut-off is one
     * past the position of the folder's last message id, further capped by a positive maxCount;
     * when that id is absent or sits at the end, maxCount alone decides. Example with 10 messages:
     * last id at index 3 gives toIndex 4, and maxCount 2 lowers it to 2; last id at index 9 with
     * maxCount -1 returns all 10.
     */
    public List<MailMessage> getAll(long folderId, int maxCount) {
        List<MailMessage> result = new ArrayList<MailMessage>();

        if (getContext().getProfile() != null) {
            Map<Long, SortedList<MailMessage>> folderIdListMap = mTree.get(getContext().getProfile().getLogin());
            if (folderIdListMap != null) {
                SortedList<MailMessage> messages = folderIdListMap.get(folderId);
                if (messages != null) {
                    int toIndex = findLastIdIndex(messages, mFoldersCache.get(folderId));
                    if (toIndex != -1 && toIndex != messages.size() - 1) {
                        toIndex++;
                        if (maxCount > 0) {
                            toIndex = Math.min(maxCount, toIndex);
                        }
                    } else {
                        toIndex = maxCount;
                    }
                    // A cut-off of zero or below, or one that reaches the list size, returns a
                    // read-only view of the whole live list, which reflects later cache changes; a
                    // smaller cut-off copies the prefix.
                    if (toIndex > 0 && toIndex < messages.size()) {
                        result = Collections.unmodifiableList(new ArrayList<MailMessage>(messages.subList(0, toIndex)));
                    } else {
                        result = Collections.unmodifiableList(messages);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the thread index, which only holds messages with a non-empty thread id; an unknown id
     * yields an empty immutable list.
     */
    public List<MailMessage> getAllInThread(String threadId) {
        List<MailMessage> result = getIndexHolder().getIndex(CacheIndexField.THREAD).get(threadId);
        return result == null ? Collections.<MailMessage>emptyList() : result;
    }

    /**
     * Finds the folder's last message id in the sorted list by binary search with a probe message
     * whose id is set to it, so the list must stay in MailMessage's natural order. A missing id
     * maps to its insertion point. For a 10-element list, an insertion point of 4 gives 4, while
     * one of 10 gives -1, as does a null folder or one with no last id.
     */
    private int findLastIdIndex(SortedList<MailMessage> messages, MailBoxFolder folder) {
        int result = -1;
        if (folder != null && folder.getLastMessageId() != null) {
            MailMessage message = new MailMessage();
            message.setMetaData("{from FINDLASTIDINDEX},server_id = " + message.getId() + "; db_id = "
                    + message.getGeneratedId() + ";");
            message.setId(folder.getLastMessageId());
            int index = Collections.binarySearch(messages, message);
            if (index >= 0) {
                result = index;
            } else {
                result = -(index + 1);
            }
            if (result >= messages.size()) {
                result = -1;
            }
        }
        return result;
    }

    @Override
    protected void updateInternal(MailMessage message) {
        super.updateInternal(message);
        updateMail(message.getAccountName(), message.getId());
        removeInternal(message.getGeneratedId());
        putInternal(message.getGeneratedId(), message);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MailMessageCacheMap{");
        sb.append("mTree=").append(Arrays.toString(mTree.entrySet().toArray()));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Acts only when a snapshot exists for the account and id and its folder differs from that of
     * the message recorded with it. The recorded message leaves the old folder's list and joins
     * the list for its current folder, and the snapshot is advanced so a repeated call sees no
     * move. Nothing happens if the snapshot's account has no folder map.
     */
    private void updateMail(String account, String mailId) {
        MessageChanges messageChanges = mMessageChangesMap.get(new MessageKey(account, mailId));
        if (messageChanges != null && messageChanges.isMessageMoved()) {
            Map<Long, SortedList<MailMessage>> folderIdListMap = mTree.get(messageChanges.getInitialValue().getAccount());
            if (folderIdListMap != null) {
                SortedList<MailMessage> listMessages = folderIdListMap.get(messageChanges.getInitialValue().getFolder());
                if (listMessages != null) {
                    listMessages.remove(messageChanges.getCurrentValue());
                }
                SortedList<MailMessage> messagesInFolderOrAddEmpty = getMessagesInFolderOrAddEmpty(folderIdListMap, messageChanges.getCurrentValue().getFolderId());
                messagesInFolderOrAddEmpty.add(messageChanges.getCurrentValue());
                messageChanges.updateInitValue();
            }
        }
    }

    /**
     * Exact-match hash indexes cover account, folder, thread, the three flags and body search
     * text; Patricia-trie indexes cover subject, snippet, from and to; an equals-and-greater index
     * covers the day of the message date. Entries are keyed by the generated id returned from
     * evaluate.
     */
    public static class MailMessageIndexHolder extends BaseIndexHolder<Integer, MailMessage> {

        public MailMessageIndexHolder() {
            getIndexMap().put(CacheIndexField.ACCOUNT, new HashMapIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.SUBJECT, new PatriciaTrieIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.SNIPPET, new PatriciaTrieIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.FROM, new PatriciaTrieIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.TO, new PatriciaTrieIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.FOLDER, new HashMapIndex<Integer, MailMessage, Long>());
            getIndexMap().put(CacheIndexField.THREAD, new HashMapIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.IS_NEW, new HashMapIndex<Integer, MailMessage, Boolean>());
            getIndexMap().put(CacheIndexField.IS_MARKED, new HashMapIndex<Integer, MailMessage, Boolean>());
            getIndexMap().put(CacheIndexField.HAS_ATTACH, new HashMapIndex<Integer, MailMessage, Boolean>());
            getIndexMap().put(CacheIndexField.BODY, new HashMapIndex<Integer, MailMessage, String>());
            getIndexMap().put(CacheIndexField.DATE, new EqualsAndGreaterIndex<Integer, MailMessage, Date>());
        }

        /**
         * Builds a holder from the copy() of each of origin's twelve indexes; this is what copy()
         * returns.
         */
        private MailMessageIndexHolder(MailMessageIndexHolder origin) {
            getIndexMap().put(CacheIndexField.ACCOUNT, origin.getIndex(CacheIndexField.ACCOUNT).copy());
            getIndexMap().put(CacheIndexField.SUBJECT, origin.getIndex(CacheIndexField.SUBJECT).copy());
            getIndexMap().put(CacheIndexField.SNIPPET, origin.getIndex(CacheIndexField.SNIPPET).copy());
            getIndexMap().put(CacheIndexField.FROM, origin.getIndex(CacheIndexField.FROM).copy());
            getIndexMap().put(CacheIndexField.TO, origin.getIndex(CacheIndexField.TO).copy());
            getIndexMap().put(CacheIndexField.FOLDER, origin.getIndex(CacheIndexField.FOLDER).copy());
            getIndexMap().put(CacheIndexField.THREAD, origin.getIndex(CacheIndexField.THREAD).copy());
            getIndexMap().put(CacheIndexField.IS_NEW, origin.getIndex(CacheIndexField.IS_NEW).copy());
            getIndexMap().put(CacheIndexField.IS_MARKED, origin.getIndex(CacheIndexField.IS_MARKED).copy());
            getIndexMap().put(CacheIndexField.HAS_ATTACH, origin.getIndex(CacheIndexField.HAS_ATTACH).copy());
            getIndexMap().put(CacheIndexField.BODY, origin.getIndex(CacheIndexField.BODY).copy());
            getIndexMap().put(CacheIndexField.DATE, origin.getIndex(CacheIndexField.DATE).copy());
        }

        @Override
        public void put(MailMessage item) {
            if (item.getId() != null) {
                addToBaseIndex(item);
                addToTextSearchIndex(item);
            }
        }

        @Override
        public void update(Collection<CacheObjectHolder<Integer, MailMessage>> items) {
            List<Integer> ids = new ArrayList<Integer>();
            List<MailMessage> messages = new ArrayList<MailMessage>();
            for (CacheObjectHolder<Integer, MailMessage> holder : items) {
                ids.add(holder.getId());
                messages.add(holder.getItem());
            }

            removeByIdFromBaseIndex(ids);
            for (MailMessage message : messages) {
                addToBaseIndex(message);
            }
        }

        private void addToTextSearchIndex(MailMessage item) {
            addIndexedField(CacheIndexField.SUBJECT, item.getSubject(), item);
            addIndexedField(CacheIndexField.SNIPPET, item.getSnippet(), item);
            addIndexedField(CacheIndexField.FROM, item.getFrom(), item);
            addIndexedField(CacheIndexField.TO, item.getTo(), item);
        }

        /**
         * Body text and thread id are indexed only when non-empty, and the date only when present.
         */
        private void addToBaseIndex(MailMessage item) {
            addIndexedField(CacheIndexField.ACCOUNT, item.getAccountName(), item);
            addIndexedField(CacheIndexField.FOLDER, item.getFolderId(), item);
            addIndexedField(CacheIndexField.IS_NEW, item.isUnread(), item);
            addIndexedField(CacheIndexField.IS_MARKED, item.isFlagged(), item);
            addIndexedField(CacheIndexField.HAS_ATTACH, item.hasAttach(), item);
            if (item.getMailboxSearch() != null && !TextUtils.isEmpty(item.getMailboxSearch().getSearchText())) {
                addIndexedField(CacheIndexField.BODY, item.getMailboxSearch().getSearchText(), item);
            }
            if (!TextUtils.isEmpty(item.getMailThreadId())) {
                addIndexedField(CacheIndexField.THREAD, item.getMailThreadId(), item);
            }

            Date date = item.getDate();
            if (date != null) {
                // Truncates to midnight of the same calendar day in the default time zone, so date
                // queries compare whole days; a message at 14:30 is stored under 00:00 of that
                // day.
                date = new Date(date.getYear(), date.getMonth(), date.getDate());
                addIndexedField(CacheIndexField.DATE, date, item);
            }
        }

        @Override
        public void remove(MailMessage item) {
            removeFromIndex(item);
        }

        /**
         * Removes the message from all twelve indexes, with the same non-empty checks for body and
         * thread and the same null check for date as the add path.
         */
        private void removeFromIndex(MailMessage item) {
            removeFromIndexField(CacheIndexField.ACCOUNT, item.getAccountName(), item);
            removeFromIndexField(CacheIndexField.SUBJECT, item.getSubject(), item);
            removeFromIndexField(CacheIndexField.SNIPPET, item.getSnippet(), item);
            removeFromIndexField(CacheIndexField.FROM, item.getFrom(), item);
            removeFromIndexField(CacheIndexField.TO, item.getTo(), item);
            removeFromIndexField(CacheIndexField.FOLDER, item.getFolderId(), item);
            removeFromIndexField(CacheIndexField.IS_NEW, item.isUnread(), item);
            removeFromIndexField(CacheIndexField.IS_MARKED, item.isFlagged(), item);
            removeFromIndexField(CacheIndexField.HAS_ATTACH, item.hasAttach(), item);
            if (item.getMailboxSearch() != null && !TextUtils.isEmpty(item.getMailboxSearch().getSearchText())) {
                removeFromIndexField(CacheIndexField.BODY, item.getMailboxSearch().getSearchText(), item);
            }
            if (!TextUtils.isEmpty(item.getMailThreadId())) {
                removeFromIndexField(CacheIndexField.THREAD, item.getMailThreadId(), item);
            }

            if (item.getDate() != null) {
                removeFromIndexField(CacheIndexField.DATE, item.getDate(), item);
            }
        }

        /**
         * Covers exactly the eight fields that addToBaseIndex fills; both update and removeById
         * use it.
         */
        private void removeByIdFromBaseIndex(Collection<Integer> items) {
            removeFromIndexFieldById(CacheIndexField.THREAD, items);
            removeFromIndexFieldById(CacheIndexField.ACCOUNT, items);
            removeFromIndexFieldById(CacheIndexField.IS_MARKED, items);
            removeFromIndexFieldById(CacheIndexField.IS_NEW, items);
            removeFromIndexFieldById(CacheIndexField.HAS_ATTACH, items);
            removeFromIndexFieldById(CacheIndexField.BODY, items);
            removeFromIndexFieldById(CacheIndexField.FOLDER, items);
            removeFromIndexFieldById(CacheIndexField.DATE, items);
        }

        private void removeByIdFromTextIndex(Collection<Integer> items) {
            removeFromIndexFieldById(CacheIndexField.SUBJECT, items);
            removeFromIndexFieldById(CacheIndexField.SNIPPET, items);
            removeFromIndexFieldById(CacheIndexField.FROM, items);
            removeFromIndexFieldById(CacheIndexField.TO, items);
        }

        @Override
        public void removeById(Collection<Integer> ids) {
            removeByIdFromBaseIndex(ids);
            removeByIdFromTextIndex(ids);
        }

        @Override
        public IndexHolder<Integer, MailMessage> copy() {
            return new MailMessageIndexHolder(this);
        }

        @Override
        public Integer evaluate(MailMessage message) {
            return message.getGeneratedId();
        }
    }

    /**
     * Both account and message id must be non-null, because equals and hashCode dereference them;
     * two keys are equal only when both parts match.
     */
    private static class MessageKey {
        private final String mAccount;
        private final String mMessageId;

        private MessageKey(String account, String messageId) {
            mAccount = account;
            this.mMessageId = messageId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageKey that = (MessageKey) o;

            if (!mAccount.equals(that.mAccount)) return false;
            if (!mMessageId.equals(that.mMessageId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = mMessageId.hashCode();
            result = 31 * result + mAccount.hashCode();
            return result;
        }
    }

    /**
     * Pairs the last-synced folder and thread snapshot with the message object stored at put time.
     * That object is held by reference, so later changes to it show up when isMessageMoved
     * compares folders.
     */
    private static class MessageChanges {
        private final MessageInitialValue initialValue;
        private final MailMessage currentValue;

        private MessageChanges(MessageInitialValue initialValue, MailMessage currentMessage) {
            this.initialValue = initialValue;
            this.currentValue = currentMessage;
        }

        public boolean isMessageMoved() {
            return initialValue.getFolder() != currentValue.getFolderId();
        }

        public MailMessage getCurrentValue() {
            return currentValue;
        }

        public MessageInitialValue getInitialValue() {
            return initialValue;
        }

        /**
         * Brings the snapshot in line with the current folder and thread so the same move is not
         * applied twice.
         */
        public void updateInitValue() {
            initialValue.setFolder(currentValue.getFolderId());
            initialValue.setThreadId(currentValue.getMailThreadId());
        }
    }

    /**
     * The account is fixed; folder and thread are advanced by updateInitValue.
     */
    private static class MessageInitialValue {
        long folder;
        final String account;
        String threadId;

        private MessageInitialValue(String account, long folder, String threadId) {
            this.folder = folder;
            this.account = account;
            this.threadId = threadId;
        }

        public long getFolder() {
            return folder;
        }

        public String getAccount() {
            return account;
        }

        public void setFolder(long newFolder) {
            this.folder = newFolder;
        }

        public String getThreadId() {
            return threadId;
        }

        public void setThreadId(String newThreadId) {
            this.threadId = newThreadId;
        }
    }
}
