/*
 * Sends unsubscribe requests for changed messages through the chunked move base class. The
 * constructor queues a SelectChangedMailsCommandFromSpam built with the value 8.
 * createMoveCommand2 gets each request from the mailbox transport's createUnsubscribeCommand. Each
 * chunk passed to markChunkMoved queues a ClearMessagesChangesFlagCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessageByIdChunkedBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncUnsubscribeMessageRequest")
public class SyncUnsubscribeMessageCommand extends MoveMessageByIdChunkedBase<BaseCommand<?, ? extends CommandStatus<?>>> {

	public SyncUnsubscribeMessageCommand(Context context, MailboxContext mailboxContext, boolean excludeDeleted) {
		super(context, mailboxContext, excludeDeleted);
		// The same value 8 goes into this selection and into the clearing in markChunkMoved, so
		// the flag that is cleared matches the one used to select.
		final SelectChangedMailsCommand.Params selectMessagesParams = new SelectChangedMailsCommand.Params(getMailboxContext(), 8);
		addCommand(new MarkSpamRequest.SelectChangedMailsCommandFromSpam(getContext(), selectMessagesParams));
	}

	@Override
	protected void markChunkMoved(String[] chunk) {
		final ClearMessagesChangesFlagCommand.Params clearChangesFlagParams = new ClearMessagesChangesFlagCommand.Params(getMailboxContext(), 8, chunk);
		// Each call queues one clearing command covering exactly the ids in the given chunk.
		addCommand(new ClearMessagesChangesFlagCommand(getContext(),clearChangesFlagParams));
	}

	@Override
	protected BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand2(String... messageIds) {
		// The request is built by the mailbox's transport, so what is sent depends on the
		// transport in use.
		return getMailboxContext().getTransport().createUnsubscribeCommand(getContext(), getMailboxContext(), messageIds);
	}

}
