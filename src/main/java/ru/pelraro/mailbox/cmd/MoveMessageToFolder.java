/*
 * Selects messages with pending changes under mark id 4 whose mFolder is the given folder's id,
 * and hands them chunk by chunk to the transport's move command for that same folder. After each
 * chunk, markChunkMoved queues a command that clears mark id 4 on those ids. Two instances are
 * equal only when the inherited state and the folder are both equal.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessageByIdChunkedBase;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class MoveMessageToFolder extends MoveMessageByIdChunkedBase<BaseCommand<?, ? extends CommandStatus<?>>> {

    static class SelectMoveMailsCommand extends SelectChangedMailsCommand {

        /**
         * Adds the folder id to the inherited params, and equals and hashCode include it, so
         * selections over different folders never compare equal.
         */
        public static class Params extends SelectChangedMailsCommand.Params {
            private final long mFolder;

            public Params(MailboxContext context, int markId, long folder) {
                super(context, markId);
                mFolder = folder;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Params)) return false;
                if (!super.equals(o)) return false;

                final Params params = (Params) o;

                if (mFolder != params.mFolder) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = super.hashCode();
                // Folds the 64-bit id into an int by XOR of its two halves: folder 5 gives 5 ^ 0 =
                // 5, so result = 31 * super.hashCode() + 5.
                result = 31 * result + (int) (mFolder ^ (mFolder >>> 32));
                return result;
            }
        }

        public SelectMoveMailsCommand(Context context, Params param) {
            super(context, param);
        }

        @Override
        protected void applyExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
            // The cast relies on the constructor accepting only this subclass's Params.
            final long mailBoxFolderId = ((Params) getParams()).mFolder;
            where.and().eq("mFolder", mailBoxFolderId);
        }
    }

    private final MailBoxFolder folder;

    /**
     * folder must be non-null: its id is read immediately, and equals, hashCode and the move
     * command use it without a null check.
     */
    public MoveMessageToFolder(final Context context, MailboxContext mailboxContext, MailBoxFolder folder, boolean markRead) {
        super(context, mailboxContext, markRead);

        this.folder = folder;
        SelectMoveMailsCommand.Params selectParams = new SelectMoveMailsCommand.Params(getMailboxContext(),
                4, this.folder.getId());
        addCommand(new SelectMoveMailsCommand(getContext(), selectParams));
    }

    @Override
    protected void markChunkMoved(String[] chunk) {
        // Mark id 4 matches the selection queued in the constructor, so the flag cleared is the
        // one that selected these ids.
        final ClearMessagesChangesFlagCommand.Params params = new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), 4, chunk);
        addCommand(new ClearMessagesChangesFlagCommand(getContext(), params));
    }

    @Override
    protected BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand2(String... messageIds) {
        return getMailboxContext().getTransport().createMoveCommand(getContext(), getMailboxContext(), folder, messageIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final MoveMessageToFolder that = (MoveMessageToFolder) o;

        if (!folder.equals(that.folder)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + folder.hashCode();
        return result;
    }
}
