/*
 * Pages through a container's items (a folder's threads or a thread's messages) between the server
 * and the local database. The constructor queues a loader for the container by id and account.
 * When the loader's response arrives, onExecuteCommand stores the container and queues the main
 * request built from buildNextParams. A successful server chunk becomes the mails and loaded items
 * and is queued for merging. The merge result then decides whether to request another page or,
 * after enough pages, a cleanup below the last loaded item. Subclasses supply the loader, request,
 * mergers, cleaner and last-modified stamp.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.ChangeSourceProvider;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.TimedKeyValueSource;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CheckNewItemsBase")
public abstract class CheckNewItemsBase<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends BaseLoadMailsCommand2<T, ID, P> {

    /**
     * Keys of the latest server chunk; handleDbResult reads it, so it is null until a chunk has
     * arrived.
     */
    private List<T> items;

    protected abstract long getLastModified(P container);

    protected abstract void setLastModified(P container, long stamp);

    /**
     * Null until the loader responds; findContainer may later replace it with a matching entry
     * from a server chunk.
     */
    private P container;

    private MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<P>, ?, Integer> merger;
    /**
     * Kept so that isResponseValid can recognise the loader's own response by reference.
     */
    private LoadEntity<ID, P> loader;
    private BaseCommand<?,?> command;
    /**
     * Number of extra pages requested so far; it scales getNextOffset and caps further paging.
     */
    private int pageCount = 0;

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        super(context, params, initiator);
        // Queuing here makes the container loader the first command this check runs.
        onLoaded();
    }

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> params) {
        this(context, params, RequestInitiator.STANDARD);
    }

    @Override
    protected void onLoaded() {
        addCommand(startLoader(new AccountIdParams<ID>(getParams2().getContainerId(), getParams2().getAccount())));
    }

    @Override
    int getSyncLimit() {
        return AppSettings.getSyncLimit();
    }

    private LoadEntity<ID, P> startLoader(AccountIdParams<ID> params) {
        return loader = createLoader(params);
    }

    abstract LoadEntity<ID, P> createLoader(AccountIdParams<ID> params);


    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<P>, ?, Integer> createChunkMerger(List<P> folders) {
        return merger = createMerger(folders);
    }

    abstract MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<P>, ?, Integer> createMerger(List<P> folders);

    BaseCommand<?, ?> createChunkCommand(List<P> folders) {
        return command = createCommand(folders);
    }

    abstract BaseCommand<?, ?> createCommand(List<P> folders);

    private AbstractDaoCommand<?, T, Integer> createCleanupCommand(T leader) {
        return createCleaner(leader);
    }

    abstract AbstractDaoCommand<?, T, Integer> createCleaner(T leader);

    /**
     * Whether the container has more items than the window up to the given end holds.
     */
    abstract boolean hasMoreItems(List<T> items, P container, int limit);

    @Override
    boolean hasMoreMessages(List<T> items, P container, int offset) {
        return hasMoreItems(items, container, offset);
    }

    <V> boolean isResponseValid(BaseCommand<?, V> command, V response) {
        // Compares by reference, so only the instance made in startLoader matches; once loader is
        // set to null, no later response can match.
        return command == loader && response != null && !((AsyncDbHandler.CommonResponse<?, ?>) response).isFailed();
    }

    @CheckForNull
    @Nullable
    @Override
    protected <V> V onExecuteCommand(BaseCommand<?, V> command) {
        V response = super.onExecuteCommand(command);

        // The branches are exclusive and tested in order, so a loader response is never treated as
        // a server or merge response.
        if (isResponseValid(command, response)) {
            loader = null;
            container = (P) ((AsyncDbHandler.CommonResponse<?, ?>) response).getObj();
            // buildNextParams reads getLastModified(container), so the container must be assigned
            // before this call.
            addCommand(createMainCommand(buildNextParams()));
        } else if (isMainNotModified(command, response)) {
            setResult(new CommandStatus.NOT_MODIFIED<T>());
        } else if (isMainSuccess(command, response)) {
            handleServerChunk(((TimedKeyValueSource<T, P>) ((CommandStatus.OK) response).getData()));
        } else if (isMainFailure(command, response)) {
            setResult(response);
        } else if (isMergeSuccess(command, response)) {
            handleDbResult((ChangeSourceProvider) ((AsyncDbHandler.CommonResponse) response).getObj());
        }

        return response;
    }


    protected boolean isNotModified() {
        return getResult() instanceof CommandStatus.NOT_MODIFIED;
    }

    void handleServerChunk(final TimedKeyValueSource<T, P> keyValueSource) {
        // Copied into a new list, so later changes to the source's key collection do not reach
        // items.
        items = new ArrayList<T>(keyValueSource.getKeys());
        setMails(keyValueSource.getValues());
        // Runs after setMails, so a fresh copy of the container from the server replaces the
        // loaded one.
        findContainer(getMails());
        addLoadedItems(items);

        // Non-retryable data is merged into the database; retryable data goes to the subclass's
        // chunk command instead.
        if (!keyValueSource.isRetryable()) {
            addCommand(createChunkMerger(getMails()));
        } else {
            addCommand(createChunkCommand(getMails()));
        }

        if (hasLimit()) {
            if (getParams2().getOffset() == 0) {
                // Only the first page, at offset 0, writes the stamp; the value stored is the
                // source's retry delay.
                setLastModified(container, keyValueSource.getRetryDelay());
            }
            addCommand(prepareMergeChunk(items, getNextOffset()));
        }
        onChunkProcessed();
    }

    protected boolean hasLimit() {
        return getParams2().getLimit() > 0;
    }

    private void handleDbResult(final ChangeSourceProvider changeSourceProvider) {
        // For example, with offset 0, pageCount 0 and limit 60, this asks whether the container
        // holds items beyond index 60.
        boolean matchesChunk = hasMoreItems(items, getContainer(), getNextOffset() + getParams2().getLimit());
        boolean matchesServer = !changeSourceProvider.hasChanges();

        // Another page is requested only when the merge found no changes and the container still
        // has more items.
        boolean needsMorePaging = matchesServer && matchesChunk;

        if (needsMorePaging) {
            pageCount++;
            // The leader is the last loaded item; an empty loaded list would make get(-1) throw
            // IndexOutOfBoundsException.
            T leader = (T) getLoadedItems().get(getLoadedItems().size() - 1);
            // after five pages, drop the stale tail instead of paging further
            addCommand(pageCount > 5 ? createCleanupCommand(leader) : createMainCommand(buildNextParams()));
        }
    }

    /**
     * Hook with no default behaviour, called once at the end of each handled chunk.
     */
    void onChunkProcessed() {

    }

    private void findContainer(List<P> results) {
        for (P result : results) {
            // If several entries match, the last one wins; if none match, the container keeps its
            // previous value.
            if (result.getId().equals(getParams2().getContainerId())) {
                this.container = result;
            }
        }
    }

    private LoadMailsParams<ID> buildNextParams() {
        return new LoadMailsParams<ID>(getParams2().getMailboxContext(),
                getParams2().getContainerId(),
                getNextOffset(),
                getParams2().getLimit(),
                getLastModified(container));
    }

    P getContainer() {
        return container;
    }

    int getNextOffset() {
        // From offset 0 the window moves forward: limit 60 and pageCount 2 give 120. From a
        // nonzero offset it moves back: offset 200, limit 60 and pageCount 1 give 200-60-5 = 135;
        // pageCount 4 gives -45, which is clamped to 0.
        int offset = getParams2().getOffset() == 0 ? pageCount * getParams2().getLimit() : getParams2().getOffset() - pageCount * getParams2().getLimit() - 5;
        return Math.max(offset, 0);
    }

    @Override
    protected void onDone() {
        super.onDone();

        // The merger reference is dropped once the check has finished.
        merger = null;

        if (isCancelled() && statusOK()) {
        }
    }
}
