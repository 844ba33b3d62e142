/*
 * Loads one page of messages from an IMAP folder together with the folder list, as a chain of
 * child commands that run once the store is ready. When the store is ready, the container folder
 * is found either in the local database or by listing folders on the server, and then a message
 * load for that folder is queued. Each child result arrives in onExecuteCommand, which picks the
 * next command or finishes. The folders field is the shared state and stays null until a folder
 * source has answered. The final result pairs the folder list, patched with the folder returned by
 * the message load, with the messages sorted by date.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.TimedKeyValueSource;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

class ImapFolderMessagesCommand extends ImapCommandGroup {

	/**
	 * Null until a folder lookup succeeds; it holds one folder when the folder came from the
	 * database, and the full server list otherwise.
	 */
	private List<MailBoxFolder> folders;

	private final RequestInitiator initiator;

	private final LoadMailsParams<Long> params;

	public ImapFolderMessagesCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
		super(context, params.getMailboxContext());
		this.params = params;
		this.initiator = initiator;
	}

	@Override
	protected void onStoreReady(IMAPStore store) {
		super.onStoreReady(store);
		// If onStoreReady runs again after folders are known, it goes straight to the message
		// load.
		if (folders == null) {
			if (isManualInitialLoad()) {
				loadFolders();
			} else {
				loadContainerFolder();
			}
		} else {
			loadMessages(findContainerFolder());
		}
	}

	private void loadContainerFolder() {
		addCommand(new LoadFolderDirect(getContext(), new AccountIdParams<Long>(params.getContainerId(), params.getAccount())));
	}

	private boolean isManualInitialLoad() {
		// Only a user-started request for container id 0 at offset 0 lists folders from the
		// server; every other request tries the database first.
		return initiator == RequestInitiator.MANUAL && params.getContainerId() == 0L && params.getOffset() == 0;
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		final T result = super.onExecuteCommand(command);
		if (command instanceof LoadFolderDirect) {
			AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
			// There are three outcomes: a folder row gives a one-folder list, a successful empty
			// answer falls back to a server folder listing, and a failed or null response ends
			// with an error.
			if (response != null && !response.isFailed() && response.getObj() instanceof MailBoxFolder) {
				MailBoxFolder obj = (MailBoxFolder) response.getObj();
				folders = Arrays.asList(obj);
				loadMessages(obj);
			} else if (response != null && !response.isFailed() && response.getObj() == null) {
				loadFolders();
			} else {
				finishWithStatus(new CommandStatus.ERROR<>(response));
			}
		} else if (command instanceof ImapLoadFoldersCommand && result instanceof CommandStatus.OK) {
			CommandStatus.OK<Collection<MailBoxFolder>> ok = (CommandStatus.OK<Collection<MailBoxFolder>>) result;
			folders = new ArrayList<>(ok.getData());
			// The requested id may be absent from the server list; then there is no folder to load
			// from and the command fails.
			MailBoxFolder container = findContainerFolder();
			if (container != null) {
				loadMessages(container);
			} else {
				finishWithStatus(new CommandStatus.ERROR<>());
			}
		} else if (command instanceof ImapLoadMessagesCommand && result instanceof CommandStatus.OK) {
			CommandStatus.OK<ImapLoadMessagesCommand.LoadResult> ok = (CommandStatus.OK<ImapLoadMessagesCommand.LoadResult>) result;
			List<MailMessage> messages = sortMessages(ok.getData().getMessages());
			// The message load returns an updated copy of the folder, which replaces the entry
			// with the same id so the result carries fresh folder data.
			replaceFolder(ok.getData().getFolder());
			if (messages != null && folders != null) {
				setResult(new CommandStatus.OK<>(new FolderMessagesResult(folders,messages)));
			} else {
				finishWithStatus(new CommandStatus.ERROR<>());
			}
		}
		return result;
	}

	/**
	 * Throws IllegalStateException when no entry in folders shares the folder's id; folders must
	 * already be non-null.
	 */
	private void replaceFolder(MailBoxFolder folder) {
		int index = -1;
		for (int i = 0; i < folders.size(); i++) {
			if (folders.get(i).getId().equals(folder.getId())) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			folders.set(index, folder);
		} else {
			throw new IllegalStateException("Cannot find updated folder in previously loaded list");
		}
	}

	private void loadMessages(MailBoxFolder folder) {
		// The page window comes straight from the request: offset 40 and limit 20 pass
		// Range.of(40, 20) along with the folder.
		final ImapLoadMessagesCommand.LoadParams loadParams = new ImapLoadMessagesCommand.LoadParams(folder, Range.of(params.getOffset(), params.getLimit()));
		addCommand(new ImapLoadMessagesCommand(loadParams, getStore()));
	}

	private void loadFolders() {
		addCommand(new ImapLoadFoldersCommand(getContext(), new ProviderRepository(getContext()), params.getAccount(), getStore()));
	}

	private List<MailMessage> sortMessages(List<MailMessage> messages) {
		// Sorts the given list in place with MailMessageDateComparator and returns the same
		// instance.
		Collections.sort(messages, new MailMessageDateComparator());
		return messages;
	}

	@Nullable
	private MailBoxFolder findContainerFolder() {
		MailBoxFolder containerFolder = null;
		for (MailBoxFolder folder : folders) {
			// The folder's id is compared with the requested container id by equals; if nothing
			// matches, the method returns null.
			if (folder.getId().equals(params.getContainerId())) {
				containerFolder = folder;
				break;
			}
		}
		return containerFolder;
	}

	/**
	 * Result handed back to the caller, with messages as keys and folders as values, both copied
	 * into new lists at construction.
	 */
	private static class FolderMessagesResult implements TimedKeyValueSource<MailMessage, MailBoxFolder> {

		private final List<MailBoxFolder> folders;

		private final List<MailMessage> messages;

		public FolderMessagesResult(List<MailBoxFolder> folders, List<MailMessage> messages) {
			this.folders = new ArrayList<>(folders);
			this.messages = new ArrayList<>(messages);
		}

		@Override
		public long getRetryDelay() {
			return 0;
		}

		@Override
		public Collection<MailMessage> getKeys() {
			return messages;
		}

		@Override
		public Collection<MailBoxFolder> getValues() {
			return folders;
		}

		@Override
		public boolean isRetryable() {
			// Retryable only when exactly one folder is held, which is the case after the database
			// path found the folder.
			return folders.size() == 1;
		}
	}
}
