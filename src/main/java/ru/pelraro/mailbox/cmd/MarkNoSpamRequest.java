/*
 * Moves messages out of spam on the server in chunks, starting from locally changed mails. The
 * constructor queues a query for mails whose change flag is 2 and whose mFolder is 0.
 * createMoveCommand2 builds the transport's mark-no-spam command for a chunk of ids, and
 * markChunkMoved queues a command that clears flag 2 for that chunk.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessageByIdChunkedBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MarkNoSpamRequest", logLevel = Level.D)
public class MarkNoSpamRequest extends MoveMessageByIdChunkedBase<BaseCommand<?, ? extends CommandStatus<?>>> {

	public MarkNoSpamRequest(Context context, MailboxContext mailboxContext, boolean isExternalTransport) {
		super(context, mailboxContext, isExternalTransport);

		// The flag value 2 must match the one cleared in markChunkMoved, or moved mails would keep
		// being selected.
		SelectChangedMailsCommand.Params localMovedMessages = new SelectChangedMailsCommand.Params(getMailboxContext(), 2);
		addCommand(new SelectChangedMailsCommandFromNoSpam(getContext(), localMovedMessages));
	}

	@Override
	protected BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand2(String... ids) {
		// The server command comes from whichever transport the mailbox context holds.
		return getMailboxContext().getTransport().createMarkNoSpamCommand(getContext(), getMailboxContext(), ids);
	}

	@Override
	protected void markChunkMoved(String[] ids) {
		ClearMessagesChangesFlagCommand.Params params = new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), 2, ids);
		// Clearing is queued as a further command for the ids of this chunk only.
		addCommand(new ClearMessagesChangesFlagCommand(getContext(), params));
	}

	static class SelectChangedMailsCommandFromNoSpam extends SelectChangedMailsCommand {

		public SelectChangedMailsCommandFromNoSpam(Context context, Params params) {
			super(context, params);
		}

		@Override
		protected void applyExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
			where.and().eq("mFolder", 0L);
		}

		@Override
		protected AsyncDbHandler.CommonResponse<MailMessage, Integer> onExecute() {
			// The override only delegates and returns the base response unchanged.
			AsyncDbHandler.CommonResponse<MailMessage, Integer> response = super.onExecute();
			return response;
		}
	}
}
