/*
 * Completion listener for an undo request: when the command succeeds it hands the result data to
 * the undoable's revert, otherwise it cancels the linked Cancelable. In both cases it then passes
 * completion on to the inherited authorized-command handling.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.UndoRevertCommand;
import ru.pelraro.mailbox.cmd.database.TableQueryRegistry;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

public class UndoCompleteListener extends DefaultDataManagerImpl.OnAuthCommandCompletedWithListener {

    /**
     * Must be an UndoRevertCommand at run time, since onCommandComplete casts it to one.
     */
    private final Undoable mUndoable;
    private final Cancelable mCancelable;

    public UndoCompleteListener(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager manager, CommandCompleteListener2 listener, Undoable undoable, Cancelable cancelable) {
        super(holder, profile, manager, listener);
        mUndoable = undoable;
        mCancelable = cancelable;
    }

    @Override
    public void onCommandComplete(BaseCommand command) {
        // A null or non-OK result does not match CommandStatus.OK, so it leads to cancel.
        CommandStatus result = (CommandStatus) command.getResult();
        if (result instanceof CommandStatus.OK) {
            ((UndoRevertCommand)mUndoable).revert((TableQueryRegistry) result.getData());
        } else {
            mCancelable.cancel();
        }
        // Runs after revert or cancel, so the inherited handling sees the state those steps left.
        super.onCommandComplete(command);
    }
}
