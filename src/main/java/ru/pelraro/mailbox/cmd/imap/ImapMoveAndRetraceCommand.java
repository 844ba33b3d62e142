/*
 * Moves messages, grouped by source folder, into one target folder and then rewrites their stored
 * ids to match the UIDs the server assigned. onStoreReady queues one move command per source
 * folder, followed by a database retrace command. onExecuteCommand merges each successful move's
 * UID mapping into the shared uidMap and takes the final ids from the retrace result, which getIds
 * returns.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.IdsProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapMoveAndRetraceCommand extends ImapFolderUidsCommand implements IdsProvider {

	/**
	 * The same instance is handed to the retrace command's params, so mappings merged after that
	 * command is created are still visible to it.
	 */
	private UidMapping uidMap;

	private Context context;

	/**
	 * Stays empty until the retrace finishes, so getIds returns an empty array before then.
	 */
	private String[] uids = new String[0];

	private MailBoxFolder folder;

	public ImapMoveAndRetraceCommand(Context context, MailboxContext mailboxContext, MailBoxFolder folder, String[] filePrintIds) {
		super(context, mailboxContext, filePrintIds);
		this.folder = folder;
		uidMap = new UidMapping();
		this.context = context;
	}

	@Override
	protected void onStoreReady(IMAPStore store) {
		super.onStoreReady(store);
		for (Map.Entry<String, List<Long>> entry : getUidsByFolder().entrySet()) {
			ImapMoveMessageCommand.MoveParams moveParams = new ImapMoveMessageCommand.MoveParams(toLongArray(entry.getValue()), entry.getKey(), folder.getFullName());
			addCommand(new ImapMoveMessageCommand(moveParams, store));
		}
		RetraceImapMessagesUidsDbCmd.RetraceParams params = new RetraceImapMessagesUidsDbCmd.RetraceParams(uidMap, folder.getAccountName(), getFolderNames());
		addCommand(new RetraceImapMessagesUidsDbCmd(context, params));
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		final T result = super.onExecuteCommand(command);
		if (command instanceof ImapMoveMessageCommand) {
			CommandStatus<UidMapping> status = (CommandStatus<UidMapping>) result;
			// A failed move adds nothing to the mapping, so the retrace leaves those messages' ids
			// unchanged.
			if (status instanceof CommandStatus.OK) {
				uidMap.merge(status.getData());
			}
		} else if (command instanceof RetraceImapMessagesUidsDbCmd) {
			// A null retrace result fails the whole command, even when every move succeeded.
			if (result != null) {
				AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
				uids = (String[]) response.getObj();
				setResult(new CommandStatus.OK<Void>());
			} else {
				setResult(new CommandStatus.ERROR<Void>());
			}
		}
		return result;
	}

	@Override
	public String[] getIds() {
		return Arrays.copyOf(uids, uids.length);
	}

	/**
	 * Takes effect only if called before onStoreReady, which reads folder to build the move and
	 * retrace params.
	 */
	protected void setFolder(MailBoxFolder folder) {
		this.folder = folder;
	}
}
