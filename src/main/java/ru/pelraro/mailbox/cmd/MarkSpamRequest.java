/*
 * Queues a selection of messages that have pending changes under mark id 2 and sit in folder 950.
 * For each chunk of message ids, it asks the transport for a mark-spam command and queues a
 * command that clears the mark id 2 change flag on that chunk.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessageByIdChunkedBase;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkSpamRequest extends MoveMessageByIdChunkedBase<BaseCommand<?, ? extends CommandStatus<?>>> {

    static class SelectChangedMailsCommandFromSpam extends SelectChangedMailsCommand {

        public SelectChangedMailsCommandFromSpam(Context context, Params param) {
            super(context, param);
        }

        /**
         * Narrows the inherited selection to rows whose mFolder column equals 950.
         */
        @Override
        protected void applyExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
            where.and().eq("mFolder", 950L);
        }
    }

    public MarkSpamRequest(Context context, MailboxContext mailboxContext, boolean markRead) {
        super(context, mailboxContext, markRead);
        final SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(getMailboxContext(), 2);
        addCommand(new SelectChangedMailsCommandFromSpam(getContext(), params));
    }

    @Override
    protected BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand2(String... chunk) {
        return getMailboxContext().getTransport().createMarkSpamCommand(getContext(),
                getMailboxContext(), chunk);
    }

    @Override
    protected void markChunkMoved(String[] chunk) {
        // Uses the same mark id 2 as the selection built in the constructor, so the flag cleared
        // is the one that caused these messages to be selected.
        final ClearMessagesChangesFlagCommand.Params params = new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), 2, chunk);
        addCommand(new ClearMessagesChangesFlagCommand(getContext(), params));
    }
}
