/*
 * Syncs the profile's folders by first loading them from the database. Only when that load yields
 * nothing does it ask the mailbox transport for a server command to fetch them. A successful
 * server response that is not a not-modified answer is merged into the database by a queued
 * MergeFolders command. The folderCommand field ties the server result back to the command that
 * produced it, so results are routed by identity.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncFoldersCommand extends AvatarChangeResult {

	private BaseCommand<?, ?> folderCommand;

	public SyncFoldersCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		LoadFolders loadFolders = new LoadFolders(context, mailboxContext.getProfile().getLogin());
		addCommand(loadFolders);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	@CheckForNull
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T result = super.onExecuteCommand(command);
		if (command instanceof LoadFolders) {
			// If successful command ended with no result or empty list - try
			// load from server.
			if (result == null || SyncFoldersCommand.isEmptyList(((AsyncDbHandler.CommonResponse<MailBoxFolder, MailBoxFolder>) result).getList())) {
				folderCommand = getMailboxContext().getTransport().createLoadFoldersCommand(mContext,
						getMailboxContext());
				addCommand(folderCommand);
			}
		} else if (command == folderCommand) {
			// A not-modified answer is excluded, so the stored folders are left as they are.
			if (CommandStatusHelper.statusOK(result) && !isNotModified(result)) {
				List<MailBoxFolder> folders = ((CommandStatus.OK<List<MailBoxFolder>>) result).getData();
				// The folders are copied into a new list for the merge parameters, together with
				// the profile login.
				addCommand(new MergeFolders(mContext, new MergeChunkToDb.MergeChunkParams(new ArrayList<MailBoxFolder>(folders), getMailboxContext().getProfile()
						.getLogin())));
			}
		}
		return result;
	}

	private static <T> boolean isEmptyList(List<T> list) {
		return list == null || list.size() == 0;
	}

	private boolean isNotModified(Object result) {
		return result instanceof CommandStatus.NOT_MODIFIED;
	}
}
