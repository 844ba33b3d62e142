/*
 * Empties an IMAP folder identified by its database id. The folder is first loaded from the
 * database ahead of login, and once the store is ready a clear command is queued on the folder's
 * full name. The clear command's result becomes the group's result. A lookup that fails or finds
 * no folder ends the group with a folder-not-exist error for the requested id.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ClearFolderGroup extends ImapCommandGroup {

    /**
     * Set only by a successful lookup and dereferenced in onStoreReady, so onStoreReady must run
     * after that lookup.
     */
    private MailBoxFolder folder;

    public ClearFolderGroup(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        AccountIdParams<Long> folderParam = new AccountIdParams<Long>(folderId, mailboxContext.getProfile().getLogin());
        // Queued at the front so the folder is known before login completes and onStoreReady runs.
        addCommandAtFront(new LoadFolderDirect(context, folderParam));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) object;
            // A null response, a failed one and one without a folder all end the group with the
            // same folder-not-exist error.
            if(object == null || response.isFailed() || response.getObj() == null) {
                long id = ((LoadFolderDirect) cmd).getParams().getValue();
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(id));
                return object;
            }
            folder = response.getObj();
        } else if (cmd instanceof ImapClearFolderCommand) {
            setResult(object); // Очистка папки - финиш
        }
        return object;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        addCommand(new ImapClearFolderCommand(folder.getFullName(), store));
    }
}
