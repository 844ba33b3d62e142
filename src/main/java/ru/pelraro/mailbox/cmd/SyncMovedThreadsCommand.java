/*
 * Turns threads marked locally with the changesMask bit into server requests, then clears their
 * marks. The constructor queues SelectLocalChangedThreadsDbCmd. When its result arrives,
 * onExecuteCommand reads each thread's folder chain (payload folders, then the thread's own
 * folder) and fills PendingThreadActions with spam, unspam, move and remove work. That work is
 * flushed in this order as batched subcommands of this composite. As thread commands succeed,
 * their representation ids leave the collected id set; after the last queued command,
 * ClearThreadsMarksAndPayloadDbCmd is queued for the ids still held. onDone always reports OK.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksAndPayloadDbCmd;
import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.BaseThreadCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.RemoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.SpamThreadCommand;
import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;
import ru.pelraro.mailbox.cmd.server.UnspamThreadCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncMovedThreadsCmd")
public class SyncMovedThreadsCommand extends CompositeCommand {

    /**
     * Bit 4 set on an empty mask. The same mask selects the threads at the start and is handed to
     * the clearing command, so selection and clearing work on the same bit.
     */
    private final ChangesBitmask changesMask =
            new ChangesBitmask.Builder(0).setBit(4, true).build();

    /**
     * Shared by all steps. It is filled when the select result arrives, drained by the flush
     * calls, and keeps the id set until flushClearDb runs.
     */
    private final PendingThreadActions pendingActions;

    public SyncMovedThreadsCommand(Context context, MailboxContext mailboxContext) {
        pendingActions = new PendingThreadActions(mailboxContext, context, this);
        SelectLocalChangedThreadsDbCmd.Params params =
                new SelectLocalChangedThreadsDbCmd.Params(mailboxContext.getProfile().getLogin(), changesMask);
        addCommand(new SelectLocalChangedThreadsDbCmd(context, params));
    }


    @Override
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectLocalChangedThreadsDbCmd) {
            AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> response = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?>) result;
            // A null response or a cancelled select queues nothing, so no server or clearing
            // commands follow.
            if (response != null && !command.isCancelled()) {
                final List<MailThreadRepresentation> array = response.getList();
                // Per-thread checks run first. processMovedThreads then gets the whole list at
                // once, so moves from all threads can be grouped by folder pair.
                for (MailThreadRepresentation threadRepresentation : array) {
                    processThreadFolders(pendingActions, threadRepresentation);
                    handleDeletedThread(pendingActions, threadRepresentation);
                }
                processMovedThreads(pendingActions, array);
                // The flush order fixes the order the commands are added: spam, unspam, moves,
                // then removes.
                pendingActions.flushSpamThreads();
                pendingActions.flushTrashThreads();
                pendingActions.flushPendingMoves();
                pendingActions.flushMarkThreads();
            }
        } else if (command instanceof BaseThreadCommand) {
            BaseThreadCommand ptCommand = (BaseThreadCommand) command;
            // Only requests whose status is OK take their representation ids out of the clearing
            // set; ids from other requests stay in it.
            if (CommandStatusHelper.statusOK(ptCommand.getResult())) {
                ThreadPostBaseParams requestParams = (ThreadPostBaseParams) ptCommand.getParams();
                pendingActions.removeIds(requestParams.getRepresentationIds());
            }
            // When no commands are left, this was the last queued one. idsToClear is emptied after
            // queueing, so a later call adds nothing unless new ids have been collected.
            if (!hasMoreCommands()) {
                pendingActions.flushClearDb();
            }
        }
        return result;
    }

    @Override
    protected void onDone() {
        super.onDone();
        // The status is OK whatever the subcommands returned.
        setResult(new CommandStatus.OK<>());
    }

    private void processThreadFolders(final PendingThreadActions pendingActions, MailThreadRepresentation threadRepresentation) {
        final LinkedList<Long> folderList = getFolderChain(threadRepresentation);
        // The argument is autoboxed to Long, so this calls LinkedList.remove(Object) and drops
        // only the first -1; it is not treated as an index.
        folderList.remove(-1L);
        // Only one trailing 500002 is dropped.
        if (folderList.getLast() == 500002L) {
            folderList.removeLast();
        }
        // Example: payload [10, 20] with folder 950 gives [10, 20, 950], which ends with 950, so
        // spam representations are built for folders 10 and 20. Payload [10, 950] with folder 30
        // contains 950 but ends with 30, so one representation for folder 950 goes to the trash
        // list.
        if (endsWithSpamFolder(folderList)) {
            // A view on folderList that leaves out only the final 950.
            List<Long> parsedFolderIds = folderList.subList(0, folderList.size() - 1);
            final Collection<MailThreadRepresentation> spamThreads = buildRepresentationsForFolders(threadRepresentation, parsedFolderIds);
            pendingActions.addSpamThreads(spamThreads);
            pendingActions.collectIds(spamThreads);
        } else if (containsSpamFolder(folderList)) {
            // The list named trashFolderIds holds only 950, so the trash entry carries the 950
            // folder id.
            final List<Long> trashFolderIds = Collections.singletonList(950L);
            final Collection<MailThreadRepresentation> trashThreads = buildRepresentationsForFolders(threadRepresentation, trashFolderIds);
            pendingActions.addTrashThreads(trashThreads);
            pendingActions.collectIds(trashThreads);
        }
    }

    /**
     * False on an empty chain, so getLast() is never called on an empty list here.
     */
    private boolean endsWithSpamFolder(LinkedList<Long> folderList) {
        return !folderList.isEmpty() && folderList.getLast() == 950L;
    }

    /**
     * The folder id from getFolderId() is always the last entry, after every payload folder.
     */
    private LinkedList<Long> getFolderChain(MailThreadRepresentation threadRepresentation) {
        final LinkedList<Long> folderList = new LinkedList<>();
        folderList.addAll(threadRepresentation.getPayloadAsFoldersList());
        folderList.add(threadRepresentation.getFolderId());
        return folderList;
    }

    void processMovedThreads(final PendingThreadActions pendingActions, final List<MailThreadRepresentation> array) {
        final List<IndexedFoldersThreadNode> chains = new ArrayList<>();
        for (MailThreadRepresentation threadRepresentation : array) {
            final LinkedList<Long> folderList = getFolderChain(threadRepresentation);
            //cleanup
            folderList.remove(-1L);

            // Chains with one folder are skipped. Chains ending in 950 are skipped too;
            // processThreadFolders already put those on the spam list.
            if (folderList.size() >= 2 && folderList.getLast() != 950L) {
                // Example: [10, 950, 30] has no 0, so its 950 is replaced with 0, giving [10, 0,
                // 30]. [0, 950, 30] already holds 0, so 950 is removed, giving [0, 30]. In both
                // cases only the first 950 is touched.
                if (containsSpamFolder(folderList)) {
                    if (folderList.contains(0L)) {
                        folderList.remove(950L);
                    } else {
                        final int index = folderList.indexOf(950L);
                        folderList.set(index, 0L);
                    }
                }
                final int size = folderList.size();

                // Every entry but the last becomes a representation whose row id is collected for
                // clearing. The move nodes are built from the whole chain, including the last
                // entry.
                final List<Long> parsedFolderIds = folderList.subList(0, size - 1);
                final Collection<MailThreadRepresentation> representations = buildRepresentationsForFolders(threadRepresentation, parsedFolderIds);
                chains.addAll(buildIndexedNodes(folderList, threadRepresentation.getMailThread().getId(), threadRepresentation.getLastMessageId(), threadRepresentation.getGeneratedId()));
                pendingActions.collectIds(representations);
            }
        }
        // Collections.sort is stable and compares positions only. All position-0 moves therefore
        // come before all position-1 moves, and threads keep their list order within each
        // position.
        Collections.sort(chains);
        applyIndexedNodes(pendingActions, chains);
    }

    private void applyIndexedNodes(PendingThreadActions pendingActions, List<IndexedFoldersThreadNode> chains) {
        for (IndexedFoldersThreadNode chain : chains) {
            pendingActions.addPendingMove(chain);
        }
    }

    /**
     * Each part returned by partition is read through its first two entries as source and
     * destination. The part's index i becomes the node position used for sorting and grouping.
     * Every node carries the thread id, last message id and row id.
     */
    private List<IndexedFoldersThreadNode> buildIndexedNodes(List<Long> folderChain, String threadId, String lastMessgeId, int rowId) {
        final List<IndexedFoldersThreadNode> result = new ArrayList<>();
        final List partitions = FileSizeFormatter.partition(folderChain, 2, ArrayList.class);
        for (int i = 0; i < partitions.size(); i++) {
            final List<Long> twosome = (List<Long>) partitions.get(i);
            final SrcDstFolderPair pair = new SrcDstFolderPair(twosome.get(0), twosome.get(1));
            result.add(new IndexedFoldersThreadNode(i, new FoldersThreadNode(pair, new ThreadTuple(threadId, lastMessgeId, rowId))));
        }
        return result;
    }

    /**
     * The 500002 and -1 checks look only at the last entry.
     */
    private boolean containsSpamFolder(LinkedList<Long> folderList) {
        return folderList.contains(950L) &&
                (folderList.getLast() != 500002L && folderList.getLast() != -1);
    }

    /**
     * One representation per folder id, in the order given.
     */
    private Collection<MailThreadRepresentation> buildRepresentationsForFolders(MailThreadRepresentation threadRepresentation, List<Long> parsedFolderIds) {
        final ThreadPostBaseParams.RepresentationsBuilder r = new ThreadPostBaseParams.RepresentationsBuilder();
        for (Long parsedFolderId : parsedFolderIds) {
            r.add(threadRepresentation, parsedFolderId);
        }
        return r.build();
    }

    /**
     * Works on the raw chain, before any -1 is removed. Example: payload [10, 500002] with folder
     * -1 gives [10, 500002, -1], which matches, so the thread is queued for removal.
     */
    private void handleDeletedThread(final PendingThreadActions pendingActions, MailThreadRepresentation threadRepresentation) {
        final LinkedList<Long> folderList = getFolderChain(threadRepresentation);
        if (folderList.size() >= 2 && folderList.getLast() == -1 && folderList.get(folderList.size() - 2) == 500002L) {
            pendingActions.addMarkThreads(Collections.singletonList(threadRepresentation));
            pendingActions.collectIds(Collections.singletonList(threadRepresentation));
        }
    }

    /**
     * Collects the work for one sync and turns it into subcommands through the owner's addCommand.
     * Each flush clears its own collection, so a second flush with nothing new added queues
     * nothing.
     */
    static class PendingThreadActions {

        private final Context context;
        private final MailboxContext mailboxContext;
        private final SyncMovedThreadsCommand owner;
        /**
         * Largest number of representations put into one server request.
         */
        private int batchSize = 100;
        private Collection<MailThreadRepresentation> spamThreads = new ArrayList<>();
        private Collection<MailThreadRepresentation> trashThreads = new ArrayList<>();
        /**
         * LinkedHashMap keeps insertion order, so moves are queued in sorted position order. Keys
         * are equal when position and source/destination pair match, so threads making the same
         * move at the same position share one collection.
         */
        private Map<IndexedFoldersThreadNode, Collection<MailThreadRepresentation>> pendingMoves = new LinkedHashMap<>();
        private Collection<MailThreadRepresentation> markThreads = new ArrayList<>();
        /**
         * TreeSet keeps the ids sorted and drops duplicates, so a row found by several checks is
         * cleared once.
         */
        private Collection<Integer> idsToClear = new TreeSet<>();

        PendingThreadActions(@NonNull MailboxContext mailboxContext, @NonNull Context context, @NonNull SyncMovedThreadsCommand owner) {
            this.mailboxContext = mailboxContext;
            this.context = context;
            this.owner = owner;
        }

        public void addSpamThreads(Collection<MailThreadRepresentation> spamThreads) {
            this.spamThreads.addAll(spamThreads);
        }

        public void addTrashThreads(Collection<MailThreadRepresentation> trashThreads) {
            this.trashThreads.addAll(trashThreads);
        }

        public void addPendingMove(IndexedFoldersThreadNode moveNode) {
            Collection<MailThreadRepresentation> collection = pendingMoves.get(moveNode);
            if (collection == null) {
                collection = new ArrayList<>();
                pendingMoves.put(moveNode, collection);
            }
            // The value added comes from the new node, not from the key already stored, so each
            // thread's own ids go into the shared collection.
            collection.add(moveNode.toRepresentation());
        }

        public void addMarkThreads(Collection<MailThreadRepresentation> markThreads) {
            this.markThreads.addAll(markThreads);
        }


        public void collectIds(Collection<MailThreadRepresentation> threadRepresentations) {
            for (MailThreadRepresentation representation : threadRepresentations) {
                idsToClear.add(representation.getId());
            }
        }

        public void removeIds(Collection<Integer> ids) {
            // Ids that are not in the set are ignored.
            idsToClear.removeAll(ids);
        }

        public void flushMarkThreads() {
            for (Collection<MailThreadRepresentation> collection : partitionIntoBatches(markThreads)) {
                final ThreadPostBaseParams.RepresentationsBuilder postBuilder = new ThreadPostBaseParams.RepresentationsBuilder();
                for (MailThreadRepresentation representation : collection) {
                    // Every thread on the mark list is posted with folder 500002 and sent as a
                    // RemoveThreadCommand.
                    postBuilder.add(representation, 500002L);
                }
                enqueueParams(postBuilder);
            }
            markThreads.clear();
        }

        void enqueueParams(ThreadPostBaseParams.RepresentationsBuilder postBuilder) {
            owner.addCommand(new RemoveThreadCommand(context, new ThreadPostBaseParams(mailboxContext, postBuilder.build())));
        }

        public void flushPendingMoves() {
            for (Map.Entry<IndexedFoldersThreadNode, Collection<MailThreadRepresentation>> entry : pendingMoves.entrySet()) {
                // The destination is read from the map key, and every representation in its
                // collection shares it because their keys are equal. Each batch of up to 100
                // becomes one MoveThreadCommand.
                Long dstFolderId = entry.getKey().getFoldersThreadNode().first.getDstFolderId();
                for (Collection<MailThreadRepresentation> collection : partitionIntoBatches(entry.getValue())) {
                    enqueueMove(dstFolderId, collection);
                }

            }
            pendingMoves.clear();
        }

        void enqueueMove(Long dstFolderId, Collection<MailThreadRepresentation> collection) {
            owner.addCommand(new MoveThreadCommand(context, new MoveThreadCommand.Params(mailboxContext, dstFolderId, collection)));
        }


        public void flushTrashThreads() {
            for (Collection<MailThreadRepresentation> collection : partitionIntoBatches(trashThreads)) {
                enqueueTrash(collection);
            }
            trashThreads.clear();
        }

        private void enqueueTrash(Collection<MailThreadRepresentation> collection) {
            // Threads on the trash list are sent as UnspamThreadCommand.
            owner.addCommand(new UnspamThreadCommand(context, new ThreadPostBaseParams(mailboxContext, collection)));
        }

        public void flushSpamThreads() {
            for (Collection<MailThreadRepresentation> collection : partitionIntoBatches(spamThreads)) {
                enqueueSpam(collection);
            }
            spamThreads.clear();
        }

        private void enqueueSpam(Collection<MailThreadRepresentation> collection) {
            owner.addCommand(new SpamThreadCommand(context, new SpamThreadCommand.Params(mailboxContext, collection)));
        }

        public void flushClearDb() {
            if (!idsToClear.isEmpty()) {
                // Skipped when the set is empty; otherwise one clearing command gets the remaining
                // ids and the shared mask.
                owner.addCommand(new ClearThreadsMarksAndPayloadDbCmd(context, new ClearThreadsMarksDbCmd.Params(idsToClear, owner.changesMask)));
                idsToClear.clear();
            }
        }

        /**
         * An empty input gives no batches, and up to batchSize items give the input collection
         * itself as the only batch. Larger inputs are split by rounding up: 250 items give (250 +
         * 99) / 100 = 3 batches of 100, 100 and 50, and item i goes into batch i / 100.
         */
        public <T> Collection<Collection<T>> partitionIntoBatches(Collection<T> mailMessages) {
            Collection<Collection<T>> partitions;
            if (mailMessages.isEmpty()) {
                partitions = Collections.emptyList();
            } else if (mailMessages.size() <= batchSize) {
                partitions = Collections.<Collection<T>>singletonList(mailMessages);
            } else {
                final int size = (mailMessages.size() + batchSize - 1) / batchSize;
                partitions = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    partitions.add(new ArrayList<T>(batchSize));
                }
                int i = 0;
                for (T message : mailMessages) {
                    partitions.toArray(new ArrayList[size])[i / batchSize].add(message);
                    i++;
                }
            }
            return partitions;
        }
    }

    /**
     * Pair of thread id and last message id, plus a row id. equals adds the row id to Pair's
     * comparison, and the getClass check rules out objects of other classes.
     */
    private static class ThreadTuple extends Pair<String, String> {

        private final int mRowId;

        public ThreadTuple(String first, String second, int rowId) {
            super(first, second);
            mRowId = rowId;
        }

        String getThreadId() {
            return first;
        }

        String getLastMessageId() {
            return second;
        }

        int getRowId() {
            return mRowId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ThreadTuple{");
            sb.append("threadId=").append(getThreadId());
            sb.append(", lastMsgId=").append(getLastMessageId());
            sb.append(", mRowId=").append(mRowId);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            ThreadTuple that = (ThreadTuple) o;
            if (mRowId != that.mRowId) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mRowId;
            return result;
        }
    }

    /**
     * Keeps its own copies of the ids next to Pair's fields; equals and hashCode use those copies.
     * Ordering is by destination, then by source.
     */
    private static class SrcDstFolderPair extends Pair<Long, Long> implements Comparable {

        private final Long srcFolderId;
        private final Long dstFolderId;

        public SrcDstFolderPair(Long srcFolderId, Long dstFolderId) {
            super(srcFolderId, dstFolderId);
            this.srcFolderId = srcFolderId;
            this.dstFolderId = dstFolderId;
        }

        Long getSrcFolderId() {
            return first;
        }

        Long getDstFolderId() {
            return second;
        }

        @Override
        public int compareTo(Object another) {
            return compareFolders((SrcDstFolderPair) another);
        }

        public int compareFolders(@NonNull SrcDstFolderPair another) {
            int result = compareLongs(getDstFolderId(), another.getDstFolderId());
            if (result == 0) {
                result = compareLongs(getSrcFolderId(), another.getSrcFolderId());
            }
            return result;
        }

        /**
         * The Long arguments are unboxed when this is called.
         */
        private static int compareLongs(long first, long second) {
            if (first < second) {
                return -1;
            }
            return (first == second ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SrcDstFolderPair)) return false;

            SrcDstFolderPair that = (SrcDstFolderPair) o;

            if (srcFolderId != null ? !srcFolderId.equals(that.srcFolderId) : that.srcFolderId != null) return false;
            return !(dstFolderId != null ? !dstFolderId.equals(that.dstFolderId) : that.dstFolderId != null);
        }

        @Override
        public int hashCode() {
            int result = srcFolderId != null ? srcFolderId.hashCode() : 0;
            result = 31 * result + (dstFolderId != null ? dstFolderId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SrcDstFolderPair{");
            sb.append("src=").append(getSrcFolderId());
            sb.append(", dst=").append(getDstFolderId());
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Ordered by position only, but equal only when both position and folder pair match. In
     * pendingMoves it serves as a grouping key, while sorting treats all nodes with one position
     * as equal.
     */
    static class IndexedFoldersThreadNode extends Pair<Integer, FoldersThreadNode> implements Comparable {

        private final Integer position;
        private final FoldersThreadNode foldersThreadNode;

        public IndexedFoldersThreadNode(Integer position, FoldersThreadNode foldersThreadNode) {
            super(position, foldersThreadNode);
            this.position = position;
            this.foldersThreadNode = foldersThreadNode;
        }

        Integer getPosition() {
            return first;
        }

        FoldersThreadNode getFoldersThreadNode() {
            return second;
        }

        @Override
        public int compareTo(Object another) {
            return compareByPosition((IndexedFoldersThreadNode) another);
        }

        public int compareByPosition(@NonNull IndexedFoldersThreadNode another) {
            return compareInts(getPosition(), another.getPosition());
        }

        private static int compareInts(int first, int second) {
            if (first < second) {
                return -1;
            }
            return (first == second ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IndexedFoldersThreadNode)) return false;

            IndexedFoldersThreadNode that = (IndexedFoldersThreadNode) o;

            if (position != null ? !position.equals(that.position) : that.position != null) return false;
            return !(foldersThreadNode != null ? !foldersThreadNode.equals(that.foldersThreadNode) : that.foldersThreadNode != null);
        }

        @Override
        public int hashCode() {
            int result = position != null ? position.hashCode() : 0;
            result = 31 * result + (foldersThreadNode != null ? foldersThreadNode.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("IndexFoldersThreadNode{");
            sb.append("position=").append(getPosition());
            sb.append(", FoldersThreadNode=").append(getFoldersThreadNode());
            sb.append('}');
            return sb.toString();
        }

        /**
         * Builds a new representation whose folder is the move's source, with thread id, last
         * message id and row id taken from the tuple. The destination is not stored;
         * flushPendingMoves reads it from the map key.
         */
        MailThreadRepresentation toRepresentation() {
            MailThreadRepresentation threadRepresentation = new MailThreadRepresentation();
            final MailThread thread = new MailThread();
            thread.setId(getFoldersThreadNode().second.getThreadId());
            threadRepresentation.setLastMessageId(getFoldersThreadNode().second.getLastMessageId());
            threadRepresentation.setMailThread(thread);
            threadRepresentation.setFolderId(getFoldersThreadNode().first.getSrcFolderId());
            threadRepresentation.setId(getFoldersThreadNode().second.getRowId());
            return threadRepresentation;
        }
    }

    /**
     * equals and hashCode look only at the folder pair and ignore the thread tuple, which is what
     * lets nodes from different threads meet as one pendingMoves key.
     */
    private static class FoldersThreadNode extends Pair<SrcDstFolderPair, ThreadTuple> {

        private final SrcDstFolderPair srcDstPair;
        private final ThreadTuple threadTuple;

        public FoldersThreadNode(SrcDstFolderPair first, ThreadTuple second) {
            super(first, second);
            this.srcDstPair = first;
            this.threadTuple = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FoldersThreadNode)) return false;

            FoldersThreadNode that = (FoldersThreadNode) o;
            return first.equals(that.first);
        }

        @Override
        public int hashCode() {
            return first.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FoldersThreadNode{");
            sb.append("mFirst=").append(srcDstPair);
            sb.append(", mSecond=").append(threadTuple);
            sb.append('}');
            return sb.toString();
        }
    }
}
