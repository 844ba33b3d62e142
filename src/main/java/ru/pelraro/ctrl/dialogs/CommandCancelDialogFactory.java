/*
 * Builds a cancelable command dialog whose arguments come from createArgumentsWithMax, with the
 * message and progress value passed unchanged.
 */
package ru.pelraro.ctrl.dialogs;

public class CommandCancelDialogFactory extends CommandCancelDialogFragment {
    public static CommandCancelDialogFragment newInstance(String message, int progress) {
        CommandCancelDialogFragment dialog = new CommandCancelDialogFactory();
        dialog.setArguments(createArgumentsWithMax(message, progress));
        return dialog;

    }

}
