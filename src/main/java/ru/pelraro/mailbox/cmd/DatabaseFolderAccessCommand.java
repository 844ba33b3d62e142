/*
 * Wraps database commands and turns their AsyncDbHandler responses into CommandStatus values. Each
 * status is stored as the result with setResult and also returned in place of the raw response.
 * Cancellation, success carrying an undo registry, folder-access denial and other errors each map
 * to their own status.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.TableQueryRegistry;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailboxContext;

public class DatabaseFolderAccessCommand extends AvatarChangeResult {

	public DatabaseFolderAccessCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T baseResult = super.onExecuteCommand(command);

		// This check runs after the wrapped command has already executed through super, so a
		// non-DAO command runs first and then fails with this exception.
		if (!(command instanceof AbstractDaoCommand)) {
			throw new IllegalArgumentException("DatabaseFolderAccessCommand can be used only for wrap DatabaseCommandBase");
		}

		CommandStatus<?> result;
		if (command.isCancelled()) {
			result = new CommandStatus.CANCELLED<TableQueryRegistry>();
			setResult(result);
		} else {
			// For a DAO command that was not cancelled, the result is read as a CommonResponse,
			// and its error field decides the status.
			AsyncDbHandler.CommonResponse<?, ?> baseDatabaseResult = (AsyncDbHandler.CommonResponse<?, ?>) baseResult;
			Throwable error = baseDatabaseResult.getError();
			if (error == null) {
				TableQueryRegistry undoHolder = baseDatabaseResult.getUndoHolder();
				result = new CommandStatus.OK<TableQueryRegistry>(undoHolder);
				setResult(result);
			} else {
				if (error instanceof FolderAccess.FolderAccessException) {
					FolderAccess.FolderAccessException exception = (FolderAccess.FolderAccessException) error;
					// Only the id of the folder named by the exception is reported.
					result = new CommandStatus.FOLDER_ACCESS_DENIED(exception.getInaccessibleFolder().getId());
					setResult(result);
				} else {
					// some unexpected behaviour
					result = new CommandStatus.ERROR<Object>(error);
					setResult(result);
				}
			}
		}
		return (T) result;
	}

}
