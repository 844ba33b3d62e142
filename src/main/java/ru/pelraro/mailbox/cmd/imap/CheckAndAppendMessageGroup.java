/*
 * Builds on the folder-id append flow with a check on the server. When the store is ready, a check
 * command is queued ahead of the append command. If the check reports that no append is needed,
 * the append is dropped and the group still succeeds. A missing folder also counts as success
 * instead of an error.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class CheckAndAppendMessageGroup extends AppendMessageToFolderGroup {
    public CheckAndAppendMessageGroup(Context context, MailboxContext mailboxContext, long folderId, MimeMessage message, Flags.Flag[] flags) {
        super(context, mailboxContext, folderId, message, flags);
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        ImapCheckMessageInFolder.CheckParams checkParams =
                new ImapCheckMessageInFolder.CheckParams(getMessage(), getFolderName());
        // Queued before super.onStoreReady so the check runs ahead of the append command it may
        // cancel.
        addCommand(new ImapCheckMessageInFolder(store, checkParams));
        super.onStoreReady(store);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        if (cmd instanceof ImapCheckMessageInFolder) {
            CommandStatus<?> status = (CommandStatus<?>) object;
            if (status instanceof CommandStatus.OK) {
                // A true value means the message needs no adding, so clearing the queue drops the
                // pending append and the group ends with OK.
                boolean noResult = (Boolean) status.getData();
                if (noResult) { // дальнейшее добавление не требуется
                    removeAllCommands();
                    setResult(new CommandStatus.OK());
                }
            } else {
                // Any status from the check other than OK ends the group with that same status.
                finishWithStatus(status);
            }
        }
        return object;
    }

    @Override
    protected void onFolderMissing(long id) {
        // Unlike the parent, a missing folder clears the queue and ends the group with OK.
        removeAllCommands();
        setResult(new CommandStatus.OK());
    }
}
