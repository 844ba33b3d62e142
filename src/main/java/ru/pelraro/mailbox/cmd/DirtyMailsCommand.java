package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Pushes the unsynced local changes of the account to the server before the given messages are
 * touched, for example before their folder is cleared; the transport builds one command for each
 * kind of pending change (marks, moves, spam), and those commands send the changes of these
 * messages with the rest.
 */
class DirtyMailsCommand extends AvatarChangeResult {

    private final long mFolderId;
    private final int mChangesMark;
    private final String[] mIds;

    DirtyMailsCommand(Context context, MailboxContext mailboxContext, long folderId, int changesMark, String[] ids) {
        super(context, mailboxContext);
        mFolderId = folderId;
        mChangesMark = changesMark;
        mIds = Arrays.copyOf(ids, ids.length);
        for (BaseCommand<?, ?> command : mailboxContext.getTransport()
                .createSyncChangesCommands(context, mailboxContext, false)) {
            addCommand(command);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirtyMailsCommand that = (DirtyMailsCommand) o;
        return mFolderId == that.mFolderId && mChangesMark == that.mChangesMark && Arrays.equals(mIds, that.mIds);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(mIds);
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        result = 31 * result + mChangesMark;
        return result;
    }
}
