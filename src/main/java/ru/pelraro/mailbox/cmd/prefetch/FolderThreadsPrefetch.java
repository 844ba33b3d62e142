/*
 * Tops up a folder's threads from the server when few are stored locally. Construction queues a
 * local count of threads in the mailbox context's folder for the profile's login. When that count
 * arrives without error and is below PREFETCH_ITEMS_LIMIT, onExecuteCommand queues an update
 * command built by MailCommandFactory for the same folder.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.CountThreadsInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderThreadsPrefetch extends PrefetchBaseCommand {

    public FolderThreadsPrefetch(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new CountThreadsInFolderDbCmd(context, new AccountIdParams<>(mailboxContext.getFolderId(), mailboxContext.getProfile().getLogin())));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T executeResult = super.onExecuteCommand(command);

        if (command instanceof CountThreadsInFolderDbCmd) {
            // The instanceof test also rejects a null result, so a count that returned nothing
            // queues no update.
            if (executeResult instanceof AsyncDbHandler.CommonResponse) {
                AsyncDbHandler.CommonResponse<Integer, ?> result = (AsyncDbHandler.CommonResponse<Integer, ?>) executeResult;
                // For example, 12 stored threads with no error is below 20 and triggers the
                // update. A count of 20 or more, or any error, does not.
                if (result.getCount() < PREFETCH_ITEMS_LIMIT && result.getError() == null) {
                    // This folder was captured by the base class at construction, so it is the
                    // same folder that was counted.
                    long folderId = getFolderId();
                    LoadMailsParams<Long> loadMailsParam = new LoadMailsParams<>(getMailboxContext(), folderId, 0, PREFETCH_ITEMS_LIMIT);
                    addCommand(MailCommandFactory.create(mContext).createLongUpdateCommand(loadMailsParam));
                }
            }
        }

        // The count result is passed back unchanged whether or not an update was queued.
        return executeResult;
    }
}
