/*
 * Checks a single thread, where the items are messages and the container is a MailThread keyed by
 * a String id. It loads the thread with LoadThread, requests it from the server with
 * ThreadRequestCommand and merges message chunks with MergeThreadMessages. The thread list is
 * merged with MergeThreads under the folder of the thread's first representation, and deep paging
 * trims messages through DeleteObsoleteMessages. Between pages the thread's own last-modified
 * stamp is read and written, and getNextOffset is clamped to the thread's message count.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeThreadMessages;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ThreadRequestCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class CheckNewThreads extends CheckNewItemsBase<MailMessage, String, MailThread> {

    @Override
    protected long getLastModified(MailThread container) {
        return readLastModified(container);
    }

    @Override
    protected void setLastModified(MailThread container, long stamp) {
        writeLastModified(container, stamp);
    }

    @Override
    boolean hasMoreItems(List<MailMessage> items, MailThread container, int limit) {
        // Forwards to the overriding hasMoreMessages below, not the base one, so the two methods
        // do not call each other in a loop.
        return hasMoreMessages(items, container, limit);
    }

    @Override
    AbstractDaoCommand<?, MailMessage, Integer> createCleaner(MailMessage leader) {
        return createMessageCleaner(leader);
    }

    public CheckNewThreads(Context context, LoadMailsParams<String> params) {
        super(context, params);
    }

    public CheckNewThreads(Context context, LoadMailsParams<String> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    boolean hasMoreMessages(List<MailMessage> items, MailThread container, int limit) {
        // Compares the end of the window with the thread's message count: with 100 messages, a
        // limit of 60 gives true; with 40 messages, it gives false.
        return limit < getMessageCount(container);
    }

    @Override
    long getTotalCount() {
        // The container is null until the loader's response has been handled.
        return getMessageCount(getContainer());
    }

    int getMessageCount(MailThread container) {
        return container.getMessagesCount();
    }

    @Override
    protected List<CheckNewItemsBase<?, ?, ?>> createChildCommands(Collection<Long> cached, Collection<String> loaded) {
        List<CheckNewItemsBase<?, ?, ?>> children = new ArrayList<CheckNewItemsBase<?, ?, ?>>();
        // Each loaded thread id other than this check's own params gets a thread check, and each
        // cached folder id gets a folder check; all start at offset 0 with a page size of 60.
        for (String threadId : loaded) {
            LoadMailsParams<String> params = new LoadMailsParams<String>(getMailboxContext(), threadId, 0, 60);
            if (!getParams2().equals(params)) {
                children.add(new CheckNewThreads(mContext, params));
            }
        }
        for (Long folderId : cached) {
            LoadMailsParams<Long> params = new LoadMailsParams<Long>(getMailboxContext(), folderId, 0, 60);
            children.add(new CheckNewFolders(mContext, params));
        }
        return children;
    }

    @Override
    LoadEntity<String, MailThread> createLoader(AccountIdParams<String> params) {
        return new LoadThread(mContext, params);
    }

    @Override
    BaseCommand<?, ?> buildRequest(LoadMailsParams<String> params, RequestInitiator initiator) {
        return new ThreadRequestCommand(mContext, new ThreadRequestCommand.Params(params, getSyncLimit(), initiator));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> buildMergeChunk(List<MailMessage> messages, int maxCount) {
        return new MergeThreadMessages(mContext, new MergeMailItems.MergeItemsParams<MailMessage>(messages, getParams2(), maxCount));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailThread>, ?, Integer> createMerger(List<MailThread> threads) {
        Collection<MailThreadRepresentation> representations = getContainer().getMailThreadRepresentations();
        // The folder id comes from the first representation in the collection's iteration order; a
        // thread with no representations uses 0.
        long folderId = representations.size() > 0 ? representations.toArray(new MailThreadRepresentation[representations.size()])[0].getFolderId() : 0;
        // The merge uses the current mails from the last server chunk.
        return new MergeThreads(mContext, new MergeThreads.MergeThreadsParams(getMails(), folderId, getParams2().getAccount(), false, false));
    }

    @Override
    BaseCommand<?, ?> createCommand(List<MailThread> mails) {
        // Reached from handleServerChunk when the server data is retryable; thread checks throw on
        // that path.
        throw new UnsupportedOperationException();
    }

    AbstractDaoCommand<?, MailMessage, Integer> createMessageCleaner(MailMessage newLeader) {
        // Passes this command's params, the new leader message's id and the column name
        // "mail_thread_id" to the delete command.
        return new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<>(getParams2(), newLeader.getId(), "mail_thread_id"));
    }


    protected void writeLastModified(MailThread thread, long stamp) {
        thread.setLastModified(stamp);
    }

    protected long readLastModified(MailThread thread) {
        return thread.getLastModified();
    }

    @Override
    int getNextOffset() {
        // For example, a base offset of 120 with 100 messages gives min(120, 99) = 99; a thread
        // with 0 messages gives min(x, -1) = -1, which is clamped to 0.
        return Math.max(Math.min(super.getNextOffset(), getMessageCount(getContainer()) - 1), 0);
    }
}
