/*
 * Runs a chain of commands that starts with loading the profile's folders from the database. Once
 * the folders load, it queues a server request for mail filters. On a successful filter response,
 * it fills in each filter's destination folder name from the loaded folders and queues a merge of
 * the filters into the database. The folder list is the state shared between these steps, and the
 * parent's class filter is set to RequestFiltersCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFilters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestFiltersCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class LoadFoldersAndFiltersCommand extends ClassFilterCommandGroup {

	private List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();

	public LoadFoldersAndFiltersCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext, RequestFiltersCommand.class);
		addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T result = super.onExecuteCommand(command);
		if (command instanceof LoadFolders && AbstractDaoCommand.statusOK(result)) {
			List<MailBoxFolder> folders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, MailBoxFolder>) result).getList();
			// A null list is treated as empty, so later name lookups simply find no match.
			this.folders.addAll(folders == null ? Collections.<MailBoxFolder> emptyList() : folders);

			RequestFiltersCommand.Params params = new RequestFiltersCommand.Params(getMailboxContext());
			RequestFiltersCommand filterCommand = new RequestFiltersCommand(getContext(), params);
			addCommand(filterCommand);
		} else if (CommandStatusHelper.statusOK(result) && result != null) {
			// This branch handles the filter request's OK result; its data is copied into a new
			// list before being handed to the merge.
			List<Filter> filters = ((CommandStatus<List<Filter>>) result).getData();
			applyFolderNames(filters);
			MergeChunkToDb.MergeChunkParams<Filter> params = new MergeChunkToDb.MergeChunkParams(new ArrayList<Filter>(filters), getMailboxContext().getProfile().getLogin());
			MergeFilters mergeCommand = new MergeFilters(getContext(), params);
			addCommand(mergeCommand);
		}
		return result;
	}

	private void applyFolderNames(List<Filter> filters) {
		for (Filter filter : filters) {
			filter.setDestFolderName(getFolderName(filter.getDestFolder()));
		}
	}

	/**
	 * Linear search over the loaded folders. It returns null when no folder has the id, so that
	 * filter's destination name is set to null.
	 */
	private String getFolderName(long folderId) {
		for (MailBoxFolder folder : folders) {
			if (folder.getId().longValue() == folderId) {
				return folder.getName();
			}
		}
		return null;
	}
}
