/*
 * Checks a folder for new mail, where the items are threads and the folder is keyed by a Long id.
 * It loads the folder with LoadFolder and asks the server for thread status through
 * ThreadStatusCommand. Thread chunks are merged with MergeThreads and folder lists with
 * MergeFolders; when paging goes deep, obsolete threads are deleted relative to a leader thread.
 * Between pages the base class reads and writes the folder's threads-last-modified stamp.
 * createChildCommands fans out into one thread check per loaded thread id and one folder check per
 * cached folder id, except a folder check identical to this one.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteThreads;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ThreadStatusCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class CheckNewFolders extends CheckNewInAllFolders<MailThread, Long> {

    @Override
    protected long getLastModified(MailBoxFolder container) {
        return getThreadsLastModified(container);
    }

    @Override
    protected void setLastModified(MailBoxFolder container, long stamp) {
        setThreadsLastModified(container, stamp);
    }

    @Override
    boolean hasMoreItems(List<MailThread> items, MailBoxFolder container, int limit) {
        return hasMoreThreads(items, container, limit);
    }

    @Override
    AbstractDaoCommand<?, MailThread, Integer> createCleaner(MailThread leader) {
        return createThreadCleaner(leader);
    }

    public CheckNewFolders(Context context, LoadMailsParams<Long> params) {
        super(context, params);
    }

    public CheckNewFolders(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);

    }

    /**
     * Decided only by comparing the item count with the limit in this command's own params; for
     * example, 60 threads with a limit of 60 counts as a full page, so more may follow.
     */
    boolean hasMoreThreads(List<MailThread> items, MailBoxFolder container, int limit) {
        return items.size() >= getParams2().getLimit();
    }

    @Override
    long getTotalCount() {
        // Read from the container's stored thread count; the container is null until the loader's
        // response has been handled.
        return getThreadCount(getContainer());
    }

    int getThreadCount(MailBoxFolder container) {
        return container.getThreadsCount();
    }

    @Override
    protected List<CheckNewItemsBase<?, ?, ?>> createChildCommands(Collection<Long> cached, Collection<String> loaded) {
        List<CheckNewItemsBase<?, ?, ?>> children = new ArrayList<CheckNewItemsBase<?, ?, ?>>();
        // Every child starts at offset 0 with a page size of 60.
        for (String threadId : loaded) {
            LoadMailsParams<String> params = new LoadMailsParams<String>(getMailboxContext(), threadId, 0, 60);
            children.add(new CheckNewThreads(mContext, params));
        }
        for (Long folderId : cached) {
            LoadMailsParams<Long> params = new LoadMailsParams<Long>(getMailboxContext(), folderId, 0, 60);
            // A cached folder whose params equal this command's own, as judged by
            // LoadMailsParams.equals, is not added again as a child.
            if (!getParams2().equals(params)) {
                children.add(new CheckNewFolders(mContext, params));
            }

        }
        return children;
    }


    @Override
    LoadEntity<Long, MailBoxFolder> createLoader(AccountIdParams<Long> params) {
        return new LoadFolder(mContext, params);
    }


    @Override
    BaseCommand<?, ?> buildRequest(LoadMailsParams<Long> params, RequestInitiator initiator) {
        // The request carries the page params, the sync limit from AppSettings (through
        // getSyncLimit) and the initiator.
        return new ThreadStatusCommand(mContext, new ThreadStatusCommand.Params(params, getSyncLimit(), initiator));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailThread>, MailThread, Integer> buildMergeChunk(List<MailThread> threads, int maxCount) {
        return new MergeThreads(mContext, new MergeThreads.MergeThreadsParams(threads, getParams2(), maxCount));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>,
            ?, Integer> createMerger(List<MailBoxFolder> folders) {
        // Folders are merged under the account named in this command's params.
        return new MergeFolders(mContext, new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(folders, getParams2().getAccount()));
    }

    @Override
    BaseCommand<?, ?> createCommand(List<MailBoxFolder> mails) {
        // Reached from handleServerChunk when the server data is retryable; folder checks do not
        // support that path and throw.
        throw new UnsupportedOperationException();
    }

    AbstractDaoCommand<?, MailThread, Integer> createThreadCleaner(MailThread thread) {
        // Built from this command's params and the leader thread's last message id within the
        // folder identified by getContainerId.
        return new DeleteObsoleteThreads(mContext, new DeleteObsoleteThreads.Params(getParams2(), thread.getLastMessageId(getParams2().getContainerId())));
    }


    protected void setThreadsLastModified(MailBoxFolder container, long stamp) {
        // Stored on the folder so that buildNextParams can send it back with the next page
        // request.
        container.setThreadsLastModified(stamp);
    }

    protected long getThreadsLastModified(MailBoxFolder container) {
        return container.getThreadsLastModified();
    }
}
