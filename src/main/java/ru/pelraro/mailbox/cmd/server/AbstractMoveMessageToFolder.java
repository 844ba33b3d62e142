/*
 * Runs a mass move of mail messages by watching the results of its own sub-commands. When a
 * SelectChangedMailsCommand finishes with an OK status, the MailMessage list in its result is
 * handed to the inherited processInChunks. Every sub-command result is returned unchanged, so the
 * parent's execution flow sees the same values it would without this override. Subclasses fix the
 * chunk command type T.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.MassOperationCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MoveMessageToFolder", logLevel = Level.V)
public abstract class AbstractMoveMessageToFolder<T extends BaseCommand<?, ? extends CommandStatus<?>>> extends MassOperationCommand<MailMessage, T> {

	public AbstractMoveMessageToFolder(Context context, MailboxContext mailboxContext, boolean shouldScheduleRemove) {
		super(context, mailboxContext, shouldScheduleRemove);
	}

	@CheckForNull
	@Nullable
	@Override
	protected <T>  T onExecuteCommand(BaseCommand<?, T> cmd) {
		T res = super.onExecuteCommand(cmd);
		// Only a successful changed-mails selection starts chunking; results of any other command
		// pass straight through.
		if (cmd instanceof SelectChangedMailsCommand && AbstractDaoCommand.statusOK(res)) {
			AsyncDbHandler.CommonResponse result = (AsyncDbHandler.CommonResponse) res;
			SelectChangedMailsCommand.ChangedMailsResult resultObj = (SelectChangedMailsCommand.ChangedMailsResult) result.getObj();
			List<MailMessage> messages
					= resultObj != null ? resultObj.getMessages() : null;
			// A null result object, a null list or an empty list skips chunking, so no chunk
			// command is started for zero messages.
			if (messages != null && messages.size() > 0) {
				processInChunks(messages.toArray(new MailMessage[0]));
			}
		}
		return res;
	}
}
