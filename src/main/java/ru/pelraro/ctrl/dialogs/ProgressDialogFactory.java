/*
 * Creates a cancelable command dialog whose arguments are built by createArgumentsWithMax from the
 * given message and maximum value.
 */
package ru.pelraro.ctrl.dialogs;

public class ProgressDialogFactory extends CommandCancelDialogFragment {
    public static CommandCancelDialogFragment newInstance(String messageId, int max) {
        CommandCancelDialogFragment dialog = new ProgressDialogFactory();
        dialog.setArguments(createArgumentsWithMax(messageId, max));
        return dialog;
    }
}
