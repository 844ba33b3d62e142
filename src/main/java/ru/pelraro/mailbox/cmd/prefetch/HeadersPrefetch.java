/*
 * Loads messages for one folder in the background when few are stored for it locally. Construction
 * queues a local message count for the folderId argument. If that count succeeds and is below
 * PREFETCH_ITEMS_LIMIT, a background load for the same folder is queued through
 * MailCommandFactory. Results of a SyncThreadsCommand2 are replaced by null when this prefetch is
 * cancelled or the sync status is not OK. All other results pass through unchanged.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand2;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "HeadersPrefetch", logLevel = Level.I)
public class HeadersPrefetch extends PrefetchBaseCommand {

    /**
     * This is the folder that is counted and loaded. It comes from the constructor and may differ
     * from the mailbox context's folder kept by the base class.
     */
    private final long folderId;

    public HeadersPrefetch(CommonDataManager dataManager, MailboxContext context, long folderId) {
        super(dataManager, context);
        this.folderId = folderId;
        addCommand(new MessagesCountInFolderCommand(dataManager.getApplicationContext(), new AccountIdParams<>(this.folderId, context.getProfile().getLogin())));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        @CheckForNull T executeResult = super.onExecuteCommand(command);
        if (command instanceof MessagesCountInFolderCommand) {
            AsyncDbHandler.CommonResponse<Integer, ?> result = (AsyncDbHandler.CommonResponse<Integer, ?>) executeResult;
            // A null result counts as 0, but the check below still requires a non-null result
            // before anything is loaded.
            int messagesCount = result != null ? result.getCount() : 0;
            // For example, 5 stored messages with no error is below 20 and triggers the load. A
            // null result, an error, or 20 or more messages does not.
            if (result != null && messagesCount < PREFETCH_ITEMS_LIMIT && result.getError() == null) {
                LoadMailsParams<Long> loadMailsParam = new LoadMailsParams<>(getMailboxContext(), folderId, 0, PREFETCH_ITEMS_LIMIT);
                // The load is tagged as a background request, unlike the factory call in
                // FolderThreadsPrefetch.
                addCommand(MailCommandFactory.create(mContext).withInitiator(RequestInitiator.BACKGROUND).createLongLoadCommand(loadMailsParam));
            }
        } else {
          // A cancelled or failed sync yields no result
          if (command instanceof SyncThreadsCommand2 && (isCancelled() || !CommandStatusHelper.statusOK(executeResult))) {
              // isCancelled() is the state of this prefetch, not of the sync command. A cancelled
              // batch therefore hides even a successful sync result.
              executeResult = null;
              return executeResult;
          }
        }
        return executeResult;
    }
}
