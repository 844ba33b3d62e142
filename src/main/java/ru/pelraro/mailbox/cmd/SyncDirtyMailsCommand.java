/*
 * Finds the dirty message ids of one folder and then syncs them. The first child selects the ids.
 * When it finishes uncancelled and with a result, a DirtyMailsCommand is added for those ids. No
 * second command is added when the folder has no dirty messages.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

class SyncDirtyMailsCommand extends CompositeCommand {

    private final Context        context;
    private final MailboxContext mailboxContext;

    public SyncDirtyMailsCommand(Context context, MailboxContext mailboxContext, long folderId) {
        super();
        this.context = context;
        this.mailboxContext = mailboxContext;
        addCommand(new SelectDirtyIdsInFolder<>(context, new SelectDirtyIdsInFolder.DirtyIdsParams<>(mailboxContext, folderId,
                SelectDirtyIdsInFolder.DirtyIdsQuery.MESSAGE_IDS)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A cancelled select or a null result ends the sync here.
        if (!command.isCancelled() && command instanceof SelectDirtyIdsInFolder && result != null) {
            // The ids are read from the response's object, which must be a String array.
            String[] ids = (String[]) ((AsyncDbHandler.CommonResponse) result).getObj();
            if (ids != null && ids.length > 0) {
                addCommand(createDirtyCommand(context, mailboxContext, ids));
            }
        }
        return result;
    }

    private BaseCommand<?, ?> createDirtyCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new DirtyMailsCommand(context, mailboxContext, -1L, 4, ids);
    }
}
