/*
 * Runs one content load inside a sync session that first pushes the account's offline changes to
 * the server and only afterwards queues the actual load. The constructor gets the load request
 * from the subclass, wraps it in a SyncSessionCommand and gives that session an executor queue
 * whose priority depends on the initiator. onExecute runs the session and rewraps its accumulated
 * LoadResult as OK or NOT_MODIFIED. Inside the session, each finished child goes through
 * onExecuteCommand. There an offline-changes count decides whether to queue another round of
 * change-sync commands, up to five rounds, or the load itself. Folder and thread ids gathered
 * during the rounds are shared state that flush turns into child load commands and then clears.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.ChangeSource;
import ru.pelraro.mailbox.cmd.database.DbMergeListener;
import ru.pelraro.mailbox.cmd.database.SelectAccountWithSyncedStatus;
import ru.pelraro.mailbox.cmd.database.SelectChangedMessagesCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedThreadsRepresentationsCommand;
import ru.pelraro.mailbox.cmd.database.SelectOfflineChangesCount;
import ru.pelraro.mailbox.cmd.imap.MarkChangedMessagesGroup;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.mailbox.serverapi.request.CacheControl;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * T is the loaded item type, ID the comparable key type of LoadMailsParams, and P the identifier
 * type carried by each LoadResult.
 */
@CacheControl(controller = SyncCacheController.class)
@ExecutionPool(pool = "SYNC")
@LogConfig(logTag = "SyncMailItemsCommand", logLevel = Level.D)
public abstract class ContentLoadCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends CommandStatusHelper implements Copyable<ContentLoadCommand> {

    private final RequestInitiator initiator;
    /**
     * Always assigned in the constructor, and it owns the whole execution: onExecute delegates to
     * it and cancel forwards to it.
     */
    @Nullable
    private final SyncSessionCommand<T, P> syncSession;
    /**
     * Optional listener. When it is non-null, the session subscribes it to every ChangeSource of
     * the accumulated result after the main load command succeeds.
     */
    private final DbMergeListener<T> dbMergeListener;

    /**
     * Passes no merge listener, so applyResult skips the subscribe step for commands built this
     * way.
     */
    public ContentLoadCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        this(context, params, initiator, null);
    }

    /**
     * Delegates to createPostProcessor so subclasses can change the post-execute object without
     * overriding this hook.
     */
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createPostProcessor(response);
    }

    public ContentLoadCommand(Context context,
                              LoadMailsParams<ID> params,
                              RequestInitiator initiator,
                              @Nullable DbMergeListener<T> dbMergeListener) {
        super(context, params);
        this.initiator = initiator;
        String.format("%s started. Request type: %s, range %d:%d, containerId: %s, account: %s",
                getClass().getSimpleName(), initiator
                , params.getOffset(), params.getLimit()
                , params.getContainerId(), params.getMailboxContext().getProfile());
        // createRequest and createSyncSession are overridable and called from the constructor, so
        // subclass overrides run before the subclass's own fields are initialised and may rely
        // only on their arguments.
        BaseLoadMailsCommand2<T, ID, P> loadRequest = createRequest(context, params, initiator);
        this.dbMergeListener = dbMergeListener;
        syncSession = createSyncSession(context, params, loadRequest, this.dbMergeListener);
        // priorityFor throws IllegalArgumentException for any initiator other than STANDARD,
        // MANUAL or BACKGROUND, so construction fails for such initiators.
        syncSession.setExecutor(RequestArbitor.from(getContext().getApplicationContext()).createQueue(priorityFor(initiator)));
        // The status stays NOT_EXECUTED until onExecute returns a status or cancel replaces it
        // with CANCELLED.
        setResult(new CommandStatus.NOT_EXECUTED());
    }

    /**
     * The isSyncDue result becomes the session's requestINbox flag, which makes
     * ThreadsSettingSyncCommand the session's first child.
     */
    protected SyncSessionCommand<T, P> createSyncSession(Context context, LoadMailsParams<ID> params, BaseLoadMailsCommand2<T, ID, P> loadRequest, DbMergeListener<T> dbMergeListener) {
        return new SyncSessionCommand<>(context, params.getMailboxContext(), loadRequest, dbMergeListener,
                ThreadPreferenceActivity.isSyncDue(context, params.getMailboxContext().getProfile()));
    }

    protected abstract BaseLoadMailsCommand2<T, ID, P> createRequest(Context context, LoadMailsParams<ID> params, RequestInitiator initiator);

    public RequestInitiator getInitiator() {
        return initiator;
    }

    /**
     * Exposes the merge listener so copies such as SyncThreadsCommand2.newInstance can reuse it.
     */
    public DbMergeListener<T> getCache() {
        return dbMergeListener;
    }

    /**
     * The default ignores the response and returns a new, empty params object; subclasses override
     * it to read the response.
     */
    protected AppsFlyerParams createPostProcessor(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new AppsFlyerParams();
    }

    @Override
    protected CommandStatus<?> onExecute() {
        // NOT_MODIFIED is only recognised inside the OK branch. Both OK and NOT_MODIFIED keep
        // their status kind but carry the session's accumulator as payload, while any other
        // status, such as an error, is returned unchanged.
        Object o = syncSession.execute();
        return o instanceof CommandStatus.OK ? (o instanceof CommandStatus.NOT_MODIFIED)
                ? new CommandStatus.NOT_MODIFIED<>(syncSession.accumulator)
                : new CommandStatus.OK<>(syncSession.accumulator)
                : (CommandStatus<?>)o;
    }

    @Override
    public void cancel() {
        // Locking on this makes the session cancel and the CANCELLED status one step with respect
        // to other code synchronized on this command.
        synchronized (this) {
            if (syncSession != null) {
                syncSession.cancel();
            }
            super.cancel();
            // Set after super.cancel, so CANCELLED is the status left once cancel returns.
            setResult(new CommandStatus.CANCELLED());
        }
    }


    /**
     * STANDARD and MANUAL share MEDIUM priority and BACKGROUND gets LOW. For example, a background
     * sync is queued behind a manual refresh.
     */
    public Priority priorityFor(RequestInitiator initiator) {
        switch (initiator) {
            case STANDARD:
            case MANUAL:
                return Priority.MEDIUM;
            case BACKGROUND:
                return Priority.LOW;
            default:
                throw new IllegalArgumentException("Unexpected request initiator: "+ initiator);
        }
    }


    /**
     * Command group that runs the sync flow. It starts with an optional threads-setting sync and
     * an offline-changes count, and its onExecuteCommand reacts to each child's result by queuing
     * further children. Its allowed child types are SYNC_COMMAND_CLASSES, passed to the parent.
     */
    static class SyncSessionCommand<T extends Identifier<String>, P extends Identifier<?>> extends ClassFilterCommandGroup {
        /**
         * Guards addSyncedStatusCommand so SelectAccountWithSyncedStatus is queued at most once
         * per session.
         */
        private boolean syncStatusRequested;
        /**
         * Counts rounds of change-sync commands. For example, if every count stays positive,
         * rounds 1 to 5 are queued, and the sixth positive count, seen with syncAttempts at 5,
         * queues the load instead.
         */
        private int syncAttempts = 0;

        private static final Class<?>[] SYNC_COMMAND_CLASSES = {
                SyncMovedThreadsCommand.class,
                SyncThreadMarksCommand.class,
                MarkMailsCommand.class,
                MarkSpamRequest.class,
                MarkNoSpamRequest.class,
                SyncUnsubscribeMessageCommand.class,
                MoveMessagesToFoldersCommand.class,
                MarkChangedMessagesGroup.class,
                BaseLoadMailsCommand2.class
        };

        /**
         * Collects every successful load result through copyFrom, and the outer onExecute returns
         * it as the payload.
         */
        private final BaseLoadMailsCommand2.LoadResult<T, P> accumulator = new BaseLoadMailsCommand2.LoadResult<>();
        /**
         * TreeSets keep the ids sorted and without duplicates across rounds until flush hands them
         * to the load command and clears them.
         */
        private final Set<Long> folderIds = new TreeSet<>();
        private final Set<String> threadIds = new TreeSet<String>();
        /**
         * Starts empty so the round checks in onExecuteCommand work before any round. Each round
         * replaces the list, so only the latest round's commands are compared.
         */
        private List<BaseCommand<?, ?>> syncChangesCommands = Collections.emptyList();
        private final BaseLoadMailsCommand2<T, ?, ?> loadCommand;
        private final DbMergeListener<T> mergeListener;

        protected SyncSessionCommand(Context context, MailboxContext mailboxContext, BaseLoadMailsCommand2<T, ?, ?> loadCommand,
                                     final DbMergeListener<T> mergeListener, boolean requestINbox) {
            super(context, mailboxContext, SYNC_COMMAND_CLASSES);
            this.loadCommand = loadCommand;
            this.mergeListener = mergeListener;
            if (requestINbox) {
                addCommand(new ThreadsSettingSyncCommand(context, mailboxContext));
            }
            // The first count query starts the flow; its result reaches handleChangedCount.
            addCommand(new SelectOfflineChangesCount(getContext(), new CommandParams(getMailboxContext())));
        }

        protected SyncSessionCommand(Context context, MailboxContext mailboxContext, BaseLoadMailsCommand2<T, ?, ?> loadCommand,
                                     final DbMergeListener<T> mergeListener) {
            this(context, mailboxContext, loadCommand, mergeListener, false);
        }

        private void addSyncChangesCommands() {
            // The transport supplies this round's change commands, and notifyAuthFailure is handed
            // through to it.
            syncChangesCommands = getMailboxContext().getTransport()
                    .createSyncChangesCommands(getContext(), getMailboxContext(), notifyAuthFailure());
            for (BaseCommand<?, ?> command : syncChangesCommands) {
                addCommand(command);
            }
            // Incremented per round, not per command, and read by handleChangedCount.
            syncAttempts++;
        }

        @Override
        public CommandCompletion.Listener createListener() {
            // The completion listener has an empty onCompleted, so this group reports nothing per
            // finished child.
            return new CommandCompletion.Listener() {
                @Override
                public void onCompleted(CommandStatus<?> status, AvatarChangeResult command) {

                }
            };
        }

        @Nullable
        @CheckForNull
        @Override
        @SuppressWarnings("unchecked")
        protected <R> R onExecuteCommand(BaseCommand<?, R> command) {
            // The child runs first, and everything below reacts to its result.
            final R result = super.onExecuteCommand(command);
            // A successful load is merged into the accumulator. A non-OK load result that is a
            // CommonResponse is handled as a changed count. Either way the synced-status query is
            // requested afterwards.
            if (command instanceof BaseLoadMailsCommand2) {
                if (CommandStatusHelper.statusOK(result)) {
                    BaseLoadMailsCommand2.LoadResult<T, P> loadResult = ((CommandStatus.OK<BaseLoadMailsCommand2.LoadResult<T, P>>) result).getData();
                    applyResult((BaseLoadMailsCommand2<?, ?, ?>) command, loadResult);
                } else if (result instanceof AsyncDbHandler.CommonResponse) {
                    handleChangedCount((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
                }
                addSyncedStatusCommand();
            } else if (command instanceof SelectOfflineChangesCount && result != null) {
                handleChangedCount((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
            } else if (command instanceof SelectChangedThreadsRepresentationsCommand && result != null) {
                AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> response = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?>) result;
                // Ids are collected only when rows were returned. The message branch below has no
                // such count check.
                if (response.getCount() > 0) {
                    addFolderIds(extractFolderIds(response.getList()));
                    addThreadIds(extractThreadIdsFromRepresentations(response.getList()));
                }
            } else if (command instanceof SelectChangedMessagesCommand && result != null) {
                AsyncDbHandler.CommonResponse<MailMessage, ?> response = (AsyncDbHandler.CommonResponse<MailMessage, ?>) result;
                addFolderIds(extractFolderIdsFromMessages(response.getList()));
                addThreadIds(extractThreadIdsFromMessages(response.getList()));
            } else if (command instanceof SelectAccountWithSyncedStatus && result != null) {
                addAccountCommands((AsyncDbHandler.CommonResponse<MailboxProfile, String>) result);
            }
            // A failing change command, other than NOT_EXECUTED, becomes the session result, and a
            // later failure overwrites an earlier one. Because this is an if/else, a failing last
            // command of a round does not queue the next count.
            if (syncChangesCommands.contains(command) && !CommandStatusHelper.statusOK(result) && !(result instanceof CommandStatus.NOT_EXECUTED)) {
                setResult(result);
            } else if (!syncChangesCommands.isEmpty() && command == syncChangesCommands.get(syncChangesCommands.size() - 1)) {
                // After the round's last command, a fresh count is queued, so handleChangedCount
                // decides between another round and the load.
                addCommand(new SelectOfflineChangesCount(getContext(), new CommandParams(getMailboxContext())));
            }
            return result;
        }

        private void addSyncedStatusCommand() {
            if (!syncStatusRequested) {
                syncStatusRequested = true;
                addCommand(new SelectAccountWithSyncedStatus(getContext(), false));
            }
        }

        private void addAccountCommands(AsyncDbHandler.CommonResponse<MailboxProfile, String> accounts) {
            // A null or empty account list sends no push settings.
            if (accounts.getList() != null && !accounts.getList().isEmpty()) {
                addCommand(new SendPushSettingsCommand(getContext(), getMailboxContext(), accounts.getList()));
            }
        }

        protected void applyResult(BaseLoadMailsCommand2<?, ?, ?> command, BaseLoadMailsCommand2.LoadResult<T, P> loadResult) {
            // Every successful load is merged, but the listener is notified only for the main
            // loadCommand, between onStart and onFinish.
            accumulator.copyFrom(loadResult);
            if (command == loadCommand && mergeListener != null) {
                mergeListener.onStart();
                for (ChangeSource<T> info : accumulator.getFolderInfos()) {
                    info.subscribe(mergeListener);
                }
                mergeListener.onFinish();
            }
        }

        private void handleChangedCount(AsyncDbHandler.CommonResponse<MailMessage, Integer> response) {
            // A count of 0, or a positive count once five rounds ran, queues the load followed by
            // child commands for the collected ids. A positive count with fewer than five rounds
            // queues the changed-threads query, the changed-messages query and a new round, in
            // that order.
            if (response.getCount() == 0 || (response.getCount() > 0 && syncAttempts >= 5)) {
                if (response.getCount() == 0) {}
                addCommand(loadCommand);
                flush();
            } else if (response.getCount() > 0 && syncAttempts < 5) {
                addCommand(new SelectChangedThreadsRepresentationsCommand(getContext(), new SelectChangedThreadsRepresentationsCommand.AccountParams(getMailboxContext().getProfile().getLogin())));
                addCommand(new SelectChangedMessagesCommand(getContext(), new CommandParams(getMailboxContext())));
                addSyncChangesCommands();
            }
        }

        protected void addFolderIds(List<Long> ids) {
            folderIds.addAll(ids);
        }

        protected void addThreadIds(List<String> ids) {
            threadIds.addAll(ids);
        }

        protected Collection<Long> getFolderIds() {
            return folderIds;
        }

        /**
         * The child commands are built from the current id sets, so the sets are cleared only
         * after they are queued.
         */
        protected void flush() {
            addCommandsForPending();
            clearPendingIds();
        }

        private void addCommandsForPending() {
            for (BaseCommand command : loadCommand.createChildCommands(folderIds, threadIds)) {
                addCommand(command);
            }
        }

        private void clearPendingIds() {
            threadIds.clear();
            folderIds.clear();
        }

        /**
         * Each helper deduplicates through a TreeSet and returns a sorted list. Null thread ids
         * are skipped only in extractThreadIdsFromMessages.
         */
        private List<Long> extractFolderIds(List<MailThreadRepresentation> threads) {
            Set<Long> ids = new TreeSet<>();
            for (MailThreadRepresentation thread : threads) {
                ids.add(thread.getFolderId());
            }
            return new ArrayList<Long>(ids);
        }

        private List<Long> extractFolderIdsFromMessages(List<MailMessage> messages) {
            Set<Long> ids = new TreeSet<>();
            for (MailMessage message : messages) {
                ids.add(message.getFolderId());
            }
            return new ArrayList<Long>(ids);
        }

        private List<String> extractThreadIdsFromMessages(List<MailMessage> messages) {
            Set<String> ids = new TreeSet<String>();
            for (MailMessage message : messages) {
                if (message.getMailThreadId() != null) {
                    ids.add(message.getMailThreadId());
                }
            }
            return new ArrayList<String>(ids);
        }

        private List<String> extractThreadIdsFromRepresentations(List<MailThreadRepresentation> messages) {
            Set<String> ids = new TreeSet<String>();
            for (MailThreadRepresentation representation : messages) {
                ids.add(representation.getMailThread().getId());
            }
            return new ArrayList<String>(ids);
        }
    }

}
