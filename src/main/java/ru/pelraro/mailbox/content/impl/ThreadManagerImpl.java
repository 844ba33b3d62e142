package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.DatabaseFolderAccessCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MoveThreadsDbCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.UndoCompleteListener;

/**
 * Thread editing entry point; every overload ends in a SingleFolderThreadEditor, so one editor
 * always acts on a single source folder.
 */
class ThreadManagerImpl implements ThreadManager {

    private final DefaultDataManagerImpl mDataManager;

    public ThreadManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<? extends Editor<?>> edit(String threadId, long folderId) {
        return edit(Collections.singletonList(threadId), folderId);
    }

    @Override
    public Editor<? extends Editor<?>> edit(MailThreadRepresentation thread) {
        return edit(thread.getMailThread().getId(), thread.getFolderId());
    }

    /**
     * Collects ids and folders in list order. An empty list leaves the folder set empty, and mixed
     * folders give more than one; both throw before any editor is built.
     */
    @Override
    public Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> threads) {
        Set<Long> folderIds = new HashSet<>();
        List<String> threadIds = new ArrayList<>();
        for (MailThreadRepresentation thread : threads) {
            folderIds.add(thread.getFolderId());
            threadIds.add(thread.getMailThread().getId());
        }
        if (folderIds.size() != 1) {
            throw new IllegalArgumentException("This method assumes that all representations are from the same folder");
        }
        // Exactly one folder is in the set here, so this is the shared source folder of all given
        // threads.
        return edit(threadIds, folderIds.iterator().next());
    }

    @Override
    public Editor<? extends Editor<?>> edit(List<String> threadIds, long folderId) {
        return new SingleFolderThreadEditor(threadIds, folderId);
    }

    /**
     * No folder is given, so the threads are taken to be in the data manager's current folder at
     * call time.
     */
    @Override
    public Editor<? extends Editor<?>> edit(String[] threadsId) {
        return edit(Arrays.asList(threadsId), mDataManager.getCurrentFolderId());
    }

    /**
     * Editor over a fixed list of thread ids in one source folder. Every request goes through the
     * overridden submitRequest, which checks access to that source folder first.
     */
    private class SingleFolderThreadEditor extends BaseEditor<SingleFolderThreadEditor> {

        private List<String> mThreadIds;
        private long mSrcFolderId;

        public SingleFolderThreadEditor(List<String> threadIds, long srcFolderId) {
            super(ThreadManagerImpl.this.mDataManager.getApplicationContext(), ThreadManagerImpl.this.mDataManager);
            mThreadIds = threadIds;
            mSrcFolderId = srcFolderId;
        }

        @Override
        public Undoable mark(MarkOperation operation) throws AccessibilityException {
            return submitRequest(new MarkThreadsDbCmd(
                    getContext(),
                    new MarkThreadsDbCmd.MarkParams(operation, mThreadIds, getLogin(), mSrcFolderId)),
                    MailThreadRepresentation.class);
        }

        @Override
        public Undoable move(long targetFolderId) throws AccessibilityException {
            // Queues an access check on the target folder; the source folder check is added and
            // both run in submitRequest.
            withPendingAccessCheck(targetFolderId);
            return submitRequest(new MoveThreadsDbCmd(getContext(), new MoveThreadsDbCmd.MoveParams(
                    getLogin(), mThreadIds, mSrcFolderId, targetFolderId)), MailThreadRepresentation.class);
        }

        /**
         * Only allowed from folder 500002; the thread is then moved to folder -1 rather than
         * deleted directly.
         */
        @Override
        public Undoable remove() throws AccessibilityException {
            if (mSrcFolderId != 500002L) {
                throw new IllegalStateException("Cannot remove thread not being in trash folder");
            }
            return move(-1L);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            return move(950L);
        }

        /**
         * Only allowed from folder 950 (the same id spam() moves to); the threads go to folder 0.
         */
        @Override
        public Undoable unspam() throws AccessibilityException {
            if (mSrcFolderId != 950L) {
                throw new IllegalStateException("Cannot unspam thread not being in spam folder");
            }
            return move(0L);
        }

        @Override
        public SingleFolderThreadEditor unsubscribe() throws AccessibilityException {
            throw new UnsupportedOperationException("thread unsubscribe is unavailable");
        }

        /**
         * Adds the source folder check to any checks already queued (such as move's target check)
         * and runs them all before anything is submitted; a failed check throws
         * AccessibilityException and nothing is sent. The database command is wrapped in a
         * DatabaseFolderAccessCommand for the current mailbox context.
         */
        @Override
        <V> Undoable submitRequest(BaseCommand<?, ?> cmd, Class<V> entityClass) throws AccessibilityException {
            getAccessChecker().addPendingFolderAccessCheck(mSrcFolderId).executeChecks();
            DatabaseFolderAccessCommand command = new DatabaseFolderAccessCommand(getContext(), getMailboxContext());
            command.addCommand(cmd);
            return super.submitRequest(command, entityClass);
        }

        private String getLogin() {
            return getProfile().getLogin();
        }

        private MailboxProfile getProfile() {
            return getMailboxContext().getProfile();
        }

        /**
         * Completion listener that also asks for an offline data sync for this profile's login.
         */
        @Override
        UndoCompleteListener createRequestCompleteListener(Undoable child, Cancelable res) {
            return new RequestSyncCompleteListener(getProfile(), ThreadManagerImpl.this.mDataManager, getAccessCallBackHolder(), getCmdCompleteListener(), child, res);
        }
    }

    private static class RequestSyncCompleteListener extends UndoCompleteListener {

        private final DefaultDataManagerImpl mDataManager;

        public RequestSyncCompleteListener(
                MailboxProfile profile,
                DefaultDataManagerImpl dataManager,
                AccessCallBackHolder accessCallBackHolder,
                CommandCompleteListener2 completeListener, Undoable child, Cancelable res) {
            super(accessCallBackHolder, profile, dataManager, completeListener, child, res);
            mDataManager = dataManager;
        }

        /**
         * The base handling runs first, and only then is an offline sync requested for the
         * account.
         */
        @Override
        public void onCommandComplete(BaseCommand cmd) {
            super.onCommandComplete(cmd);
            mDataManager.requestSyncOfflineData(getLogin());
        }
    }
}
