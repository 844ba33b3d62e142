/*
 * Pushes locally changed flag and read marks of threads to the server. A database query selects
 * threads whose changes match the mask, and the list goes to addMarkCommands as an array. Each
 * MarkThreadCommand that does not fail queues ClearThreadsMarksDbCmd for its ids and the same
 * mask, so local marks are cleared only after that mark command succeeded.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncThreadMarksCommand extends BaseSyncMarksCommand {

    public SyncThreadMarksCommand(Context context, MailboxContext mailboxContext) {
        // The mask starts from 0 and enables only the flag/unflag and read/unread bits.
        super(context, mailboxContext, new ChangesBitmask.Builder(0)
                .setBit(ChangesBitmask.BIT_FLAG_UNFLAG, true)
                .setBit(ChangesBitmask.BIT_READ_UNREAD, true)
                .build());
    }

    @Override
    @Nullable
    protected Object onExecuteCommand(BaseCommand command) {
        final Object result = super.onExecuteCommand(command);
        if (command instanceof SelectLocalChangedThreadsDbCmd) {
            final AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> response =
                    (AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) result;
            // A null, failed or list-less response queues no mark commands.
            if (response != null && !response.isFailed() && response.getList() != null) {
                List<MailThreadRepresentation> represent = response.getList();
                addMarkCommands(represent.toArray(new MailThreadRepresentation[represent.size()]));
            }
        } else if (command instanceof MarkThreadCommand) {
            MarkThreadCommand markCommand = (MarkThreadCommand) command;
            if (!isFailed(markCommand)) {
                // The clear uses the ids the mark command was built with and the same changes mask
                // as the selection.
                final ClearThreadsMarksDbCmd.Params params = new ClearThreadsMarksDbCmd.Params
                        (((MarkThreadCommand.Params)markCommand.getParams()).getIds(), getChangesMask());
                addCommand(new ClearThreadsMarksDbCmd(getAppContext(),params ));
            }
        }
        return result;
    }

    protected MarkThreadCommand createMarkCommand(MailThreadRepresentation... threads) {
        MarkThreadCommand.Params.Builder builder = new MarkThreadCommand.Params.Builder();
        for (MailThreadRepresentation thread : threads) {
            builder.addRepresentation(thread);
        }
        return new MarkThreadCommand(getAppContext(), builder.build(getMailboxContext()));
    }

    @Override
    protected BaseCommand createCommandFromArray(Object[] array) {
        // The cast needs an array whose runtime type is MailThreadRepresentation[].
        return createMarkCommand((MailThreadRepresentation[])array);
    }
}
