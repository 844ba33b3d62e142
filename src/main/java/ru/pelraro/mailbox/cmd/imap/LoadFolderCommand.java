/*
 * Runs an IMAP move-and-retrace command whose target folder is first read from the database. A
 * folder lookup is put ahead of the inherited steps. When it completes, its result either becomes
 * the folder for the later steps or ends the whole command with a folder-not-exist status.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class LoadFolderCommand extends ImapMoveAndRetraceCommand {
	public LoadFolderCommand(Context context, MailboxContext mailboxContext, String[] folderPath) {
		super(context, mailboxContext, null, folderPath);
		// The lookup uses folder id 950 as its value and the profile's login as its tag.
		final AccountIdParams<Long> param = new AccountIdParams<Long>(950L,
				mailboxContext.getProfile().getLogin());
		// Added at the front so the folder is loaded before the commands queued by the superclass
		// constructor.
		addCommandAtFront(new LoadFolderDirect(context, param));
	}

    @Override
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        final Object result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
                //noinspection unchecked
                AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
            // A null response, a failed one, or one without a folder all count as a missing
            // folder; the status reports the id taken back from the lookup's own params.
            if (response == null || response.isFailed() || response.getObj() == null) {
                        long folderId = ((LoadFolderDirect) cmd).getParams().getValue();
                        finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
            } else {
                // The loaded folder becomes the target for the remaining steps.
                setFolder(response.getObj());
            }
        }
        //noinspection unchecked
        return (T) result;
    }
}
