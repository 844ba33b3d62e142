/*
 * Empties a folder. The group first queues a SyncDirtyMailsCommand for the folder, then a
 * RemoveItemsCommand. That command's load request, once loaded, queues a transport clear-folder
 * command and a CleanLocalFolder command for the same folder id. The params carry two folder ids:
 * the loading key, taken from the mailbox context's current folder, and the separate id of the
 * folder to clean.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.CleanLocalFolder;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

public class RemoveFolderMailItems extends ClassFilterCommandGroup {

    /**
     * Extends the load params with the folder to clean, kept apart from the inherited folderId
     * key. equals and hashCode include it, so cleans of different folders do not compare equal.
     */
    private static class SyncCleanParams extends LoadMailsParams<Long> {
        private final long mFolderId;

        public SyncCleanParams(MailboxContext mailboxContext, Long folderId, int count, int limit, long folderId2) {
            super(mailboxContext, folderId, count, limit);
            mFolderId = folderId2;
        }

        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            final SyncCleanParams other = (SyncCleanParams) o;
            if (mFolderId != other.mFolderId) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Same 64-bit fold as the other params classes: the high half is XORed into the low
            // half before mixing with the inherited hash.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }

    private static class RemoveItemsCommand extends SyncThreadsCommand2 {

        public RemoveItemsCommand(Context context, SyncCleanParams params) {
            super(context, params);
        }

        @Override
        public Object copy() {
            // Copying builds a fresh command over the same params object instead of returning this
            // instance.
            return newInstance();
        }

        @Override
        public ContentLoadCommand newInstance() {
            return new RemoveItemsCommand(getContext(), (SyncCleanParams) getParams());
        }

        @Override
        protected CheckNewEmailsCommand createLoadRequest(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
            // Requires params to be a SyncCleanParams; any other LoadMailsParams makes the cast
            // throw ClassCastException.
            return new ClearFolderRequest(context, (SyncCleanParams) params, initiator);
        }

        @Override
        protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params, RequestInitiator initiator) {
            // Routes the general request path to the same ClearFolderRequest, so both entry points
            // clear the folder.
            return createLoadRequest(context, params, initiator);
        }
    }

    private static class ClearFolderRequest extends CheckNewEmailsCommand {
        public ClearFolderRequest(Context context, SyncCleanParams params, RequestInitiator initiator) {
            super(context, params, initiator);
        }

        @Override
        protected void onLoaded() {
            // The server and local clean commands are added before super.onLoaded runs, so they
            // are queued within this load's handling. Both use getFolderId(), the folder to clean,
            // not the load key.
            final SyncCleanParams params = (SyncCleanParams) getParams2();
            final AccountIdParams clearParams = new AccountIdParams<>(params.getFolderId(),
                    params.getMailboxContext().getProfile().getLogin());
            final BaseCommand cleanFolderCommand = params.getMailboxContext().getTransport().createClearFolderCommand(getContext(), getMailboxContext(), params.getFolderId());
            addCommand(cleanFolderCommand);
            addCommand(new CleanLocalFolder(getContext(), clearParams));
            super.onLoaded();
        }
    }

    public RemoveFolderMailItems(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext, CleanFolder.class);
        // The load key is the context's current folder, the count starts at 0 and the limit is 60;
        // the folder to clean is passed as the last argument.
        final SyncCleanParams params = new SyncCleanParams(getMailboxContext(), getMailboxContext().getFolderId(), 0, 60, folderId);
        addCommand(new SyncDirtyMailsCommand(context, mailboxContext, folderId));
        addCommand(new RemoveItemsCommand(context, params));
    }
}
