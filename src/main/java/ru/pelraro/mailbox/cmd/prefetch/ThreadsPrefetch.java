/*
 * Walks up to PREFETCH_ITEMS_LIMIT threads of the mailbox context's folder one at a time. It loads
 * a thread's messages from the server when fewer are stored locally than the thread reports. The
 * first local query fills pendingThreads. loadNextThread then moves one thread into currentThread
 * and queues a local count of its messages, whose result either queues a server load or moves
 * straight on. A finished sync command also advances, so the queue and currentThread carry the
 * state between results and only one thread is in progress at a time.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nullable;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncStringMailsCommand;
import ru.pelraro.mailbox.cmd.database.CountThreadMessagesInFolderDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectThreadsInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadsPrefetch extends PrefetchBaseCommand {

    /**
     * The queue is first-in first-out and is filled only from the initial thread query.
     */
    private final Queue<MailThreadRepresentation> pendingThreads = new LinkedList<>();
    /**
     * This is set by loadNextThread and read when the count result arrives, so it must still be
     * the thread that was just counted.
     */
    private MailThreadRepresentation currentThread;

    public ThreadsPrefetch(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);

        SelectThreadsInFolderDbCmd.Params params = new SelectThreadsInFolderDbCmd.Params(mailboxContext.getFolderId(), mailboxContext.getProfile().getLogin(), PREFETCH_ITEMS_LIMIT);

        addCommand(new SelectThreadsInFolderDbCmd(context, params));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T executeResult = super.onExecuteCommand(command);

        if (command instanceof SelectThreadsInFolderDbCmd && executeResult != null) {
            AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> result = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?>) executeResult;

            if (result.getList() != null) {
                // Threads are appended in the order the query returned them.
                pendingThreads.addAll(result.getList());
                loadNextThread();
            }

        } else if (command instanceof CountThreadMessagesInFolderDbCmd && executeResult != null) {
            AsyncDbHandler.CommonResponse<Integer, ?> result = (AsyncDbHandler.CommonResponse<Integer, ?>) executeResult;
            int threadMessagesCount = result.getCount();
            // Load the thread from the server only if fewer messages are stored locally than the thread has
            if (threadMessagesCount < PREFETCH_ITEMS_LIMIT && threadMessagesCount < currentThread.getMessagesCount()) {
                loadThreadMessages();
            } else {
                loadNextThread();
            }

        } else if (command instanceof SyncStringMailsCommand) {
            // A finished SyncStringMailsCommand moves on to the next thread whatever its result.
            loadNextThread();
        }

        return executeResult;
    }

    private void loadThreadMessages() {
        // The load is keyed by the current thread's id and uses PREFETCH_ITEMS_LIMIT as the count
        // argument.
        LoadMailsParams<String> loadMailsParam = new LoadMailsParams<>(getMailboxContext(), currentThread.getMailThread().getId(), 0, PREFETCH_ITEMS_LIMIT);

        addCommand(MailCommandFactory.create(mContext).withInitiator(RequestInitiator.BACKGROUND).createStringLoadCommand(loadMailsParam));
    }

    private void loadNextThread() {
        if (!pendingThreads.isEmpty()) {
            // poll() cannot return null here because the queue was just checked as non-empty.
            currentThread = pendingThreads.poll();
            // Only threads reporting at least one message are counted.
            if (currentThread.getMessagesCount() > 0) {
                // The count is scoped to the thread's own folder id, not the folder captured at
                // construction.
                addCommand(new CountThreadMessagesInFolderDbCmd(mContext, new CountThreadMessagesInFolderDbCmd.Params(getMailboxContext().getProfile().getLogin(), currentThread.getMailThread().getId(), currentThread.getFolderId())));
            }
        }
    }

}
