/*
 * Loads mail content through ContentLoadCommand while keeping track of folders. createSyncSession
 * swaps in FolderAwareLoadMailsCallbacks as the session. When the loader is a CheckNewMessages,
 * that session records the ids of the folders in each applied result. After every subcommand, it
 * calls flush() whenever the inherited folder id list is not empty.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DbMergeListener;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Обеспечивает загрузку новых писем с сервера с учетом папок
 */
public abstract class BaseLoadMailsCommand<T extends Identifier<String>> extends ContentLoadCommand<T, Long, MailBoxFolder> {
    public BaseLoadMailsCommand(Context context, MailboxContext mailboxContext) {
        // Default parameters are built from the mailbox context with 0L, 0 and 60, the standard
        // initiator and no merge listener.
        super(context, new LoadMailsParams<>(mailboxContext, 0L, 0, 60), RequestInitiator.STANDARD, null);
    }

    public BaseLoadMailsCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator, null);
    }


    @Override
    protected ContentLoadCommand.SyncSessionCommand<T, MailBoxFolder> createSyncSession(final Context context, final LoadMailsParams<Long> params, final BaseLoadMailsCommand2<T, Long, MailBoxFolder> loader, final DbMergeListener<T> mergeListener) {
        return new FolderAwareLoadMailsCallbacks<>(context, getMailboxContext(), loader);
    }


    static class FolderAwareLoadMailsCallbacks<T extends Identifier<String>> extends ContentLoadCommand.SyncSessionCommand<T, MailBoxFolder> {

        protected FolderAwareLoadMailsCallbacks(Context context, MailboxContext mailboxContext, BaseLoadMailsCommand2<T, ?, ?> baseLoadMailsCommand) {
            super(context, mailboxContext, baseLoadMailsCommand, null);
        }


        @Override
        protected void applyResult(BaseLoadMailsCommand2<?, ?, ?> loader, BaseLoadMailsCommand2.LoadResult<T, MailBoxFolder> result) {
            super.applyResult(loader, result);
            if (loader instanceof CheckNewMessages) {
                addFolderIds(getFolderIds(result.getItems()));
            }
        }

        private List<Long> getFolderIds(List<MailBoxFolder> folders) {
            List<Long> ids = new ArrayList<>();
            for (MailBoxFolder folder : folders) {
                ids.add(folder.getId());
            }
            return ids;
        }

        @Override
        protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
            // getFolderIds() here is the inherited no-argument method, not the private overload
            // above. flush() runs after the subcommand's result is taken, so the value returned is
            // not affected by it.
            T result = super.onExecuteCommand(command);
            if (!getFolderIds().isEmpty()) {
                flush();
            }
            return result;
        }
    }
}
