package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages to a folder locally (move, remove, spam, unsubscribe); the next sync sends the
 * move to the server. The result is OK with the undo information of the rows it changed, or
 * the failure of the database step.
 */
public class MoveMailsCommand extends DatabaseFolderAccessCommand {

    public MoveMailsCommand(Context context, MailboxContext mailboxContext, long folderId, int changesBit, String[] ids) {
        this(context, mailboxContext, folderId, ids,
                new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(mailboxContext, folderId, changesBit, ids)));
    }

    public MoveMailsCommand(Context context, MailboxContext mailboxContext, long folderId, String[] ids, UpdateMailMessageMove dbCommand) {
        super(context, mailboxContext);
        addCommand(dbCommand);
    }
}
