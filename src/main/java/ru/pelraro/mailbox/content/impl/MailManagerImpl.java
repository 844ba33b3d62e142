/*
 * Hands out editors that apply mark, move, remove, spam, unspam and unsubscribe operations to a
 * fixed set of mail ids by building mail commands and submitting them through the base editor.
 * Each operation first queues folder access checks, normally the current folder plus any
 * destination folder. The overridden submitRequest runs those checks before delegating to the
 * superclass, so a failing check throws AccessibilityException before any command is submitted.
 * Completion goes through MyAuthCompletedListener, which runs the base undo-aware handling, then
 * notifies observers of the profile's mail content URI and requests an offline sync for that
 * login.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.MarkMailsCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.MoveMailsCommand;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.UndoCompleteListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailManagerImpl")
public class MailManagerImpl implements MailManager {

    /**
     * Supplies the application context and current folder id to every MailEditor created here, and
     * is handed to each completion listener for its notify and sync calls.
     */
    private final DefaultDataManagerImpl mDataManager;

    public MailManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public MailEditor edit(String[] ids) {
        return new MailEditor(ids);
    }

    @Override
    public MailEditor edit(final String id) {
        return new MailEditor(new String[] {id});
    }

    /**
     * Completion listener attached to every command a MailEditor submits; the undo and cancel
     * handles are passed through to the base listener.
     */
    private static class MyAuthCompletedListener extends UndoCompleteListener {

        private final MailboxContext mContext;
        private final DefaultDataManagerImpl mDataManager;

        public MyAuthCompletedListener(MailboxContext context, DefaultDataManagerImpl dataManager,
                                       AccessCallBackHolder accessCallBackHolder, CommandCompleteListener2 cmdCompleteListener,
                                       Undoable undoable, Cancelable cancelable) {
            super(accessCallBackHolder, context.getProfile(), dataManager, cmdCompleteListener, undoable, cancelable);
            mContext = context;
            mDataManager = dataManager;
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            super.onCommandComplete(command);
            mDataManager.notifyResourceChanged(MailMessage.getContentUri(mContext.getProfile().getLogin()));
            mDataManager.requestSyncOfflineData(mContext.getProfile().getLogin());
        }

    }

    /**
     * Non-static inner class so it can reach the enclosing manager's data manager; its id set is
     * fixed at construction.
     */
    public class MailEditor extends BaseEditor<MailEditor> {
        private String[] mMailIds;

        public MailEditor(String[] ids) {
            super(mDataManager.getApplicationContext(), mDataManager);
            // A null id array fails here with a NullPointerException.
            mMailIds = Arrays.copyOf(ids, ids.length);
        }

        @Override
        public Undoable mark(MarkOperation operation) throws AccessibilityException {
            // Marking leaves mails where they are, so only the current folder is queued for an
            // access check; the check itself runs inside submitRequest.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());
            return submitRequest(
                    new MarkMailsCommand(mDataManager.getApplicationContext(), getMailboxContext(), operation, mMailIds),
                    MailMessage.class);
        }

        @Override
        public Undoable move(long folderId) throws AccessibilityException {
            // Both the current folder and the destination folder must pass the access check before
            // the move command is submitted.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(folderId);
            return submitRequest(new MoveMailsCommand(mDataManager.getApplicationContext(), getMailboxContext(), folderId,
                            4, mMailIds),
                    MailMessage.class);
        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // Delegates to move with folder id -1, so it uses the same access checks and command.
            return move(-1L);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            // Same shape as move, but with fixed destination folder 950 and argument 2 in place of
            // 4.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(950L);
            return submitRequest(
                    new MoveMailsCommand(mDataManager.getApplicationContext(), getMailboxContext(), 950L,
                            2, mMailIds),
                    MailMessage.class);
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            // Mirror of spam with destination folder 0.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(0L);
            return submitRequest(
                    new MoveMailsCommand(mDataManager.getApplicationContext(), getMailboxContext(), 0L,
                            2, mMailIds),
                    MailMessage.class);
        }

        @Override
        public MailEditor unsubscribe() throws AccessibilityException {
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(950L);
            // The database update is built here and handed to the move command, carrying argument
            // 8 in its Params.
            UpdateMailMessageMove dbCmd = new UpdateMailMessageMove(mDataManager.getApplicationContext(),
                    new UpdateMailMessageMove.Params(getMailboxContext(), 950L,
                            8, mMailIds));
            submitRequest(new MoveMailsCommand(mDataManager.getApplicationContext(), getMailboxContext(), 950L,
                            mMailIds, dbCmd),
                    MailMessage.class);
            // The Undoable from submitRequest is dropped; callers get the editor back for
            // chaining.
            return this;
        }

        @Override
        <V> Undoable submitRequest(BaseCommand<?, ?> command, Class<V> cls) throws AccessibilityException {
            // The queued access checks run before the superclass submits the command; if they
            // throw, nothing is submitted.
            getAccessChecker().executeChecks();
            return super.submitRequest(command, cls);
        }

        @Override
        UndoCompleteListener createRequestCompleteListener(Undoable undoable, Cancelable cancelable) {
            return new MyAuthCompletedListener(getMailboxContext(), mDataManager, getAccessCallBackHolder(),
                    getCmdCompleteListener(), undoable,
                    cancelable);
        }
    }
}
