/*
 * A progress dialog whose cancel action cancels the attached command instead of notifying a target
 * fragment; if no command was set, cancelling does nothing.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.Cancelable;

public abstract class CommandCancelDialogFragment extends ProgressDialogFragment {
    private Cancelable command;

    public void setCommand(Cancelable command) {
        this.command = command;
    }

    @Override
    protected void notifyTarget() {
        if (command != null) {
            command.cancel();
        }
    }
}
