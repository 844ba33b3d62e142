/*
 * Moves messages out of folders marked for moving. The constructor queues a database query for the
 * profile's flagged folders, and a successful query queues one MoveMessageToFolder per folder with
 * the same keepSourceCopy flag. The group status starts as OK and is replaced by the first failing
 * move result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectFoldersWithMoveFlagCommand;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class MoveMessagesToFoldersCommand extends AvatarChangeResult {

    private final Context context;
    private final MailboxContext mailboxContext;
    private final boolean keepSourceCopy;

    public MoveMessagesToFoldersCommand(Context context, MailboxContext mailboxContext, boolean keepSourceCopy) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.keepSourceCopy = keepSourceCopy;
        addCommand(new SelectFoldersWithMoveFlagCommand(context, mailboxContext.getProfile().getLogin()));
        // Starting at OK means a run with no flagged folders, or an unsuccessful folder query,
        // still reports success.
        setResult(new CommandStatus.OK());
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectFoldersWithMoveFlagCommand && AbstractDaoCommand.statusOK(result)) {
            List<MailBoxFolder> folders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result).getList();
            // A null or empty folder list queues nothing.
            if (folders != null && !folders.isEmpty()) {
                for (MailBoxFolder folder : folders) {
                    addCommand(new MoveMessageToFolder(context, mailboxContext, folder, keepSourceCopy));
                }
            }
        } else if (command instanceof MoveMessageToFolder
                && (getResult() == null
                || getResult() instanceof CommandStatus.NOT_EXECUTED
                || (CommandStatusHelper.statusOK(getResult()) && !CommandStatusHelper.statusOK(result)))) {
            setResult(result);
        }
        return result;
    }

}
