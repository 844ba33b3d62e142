/*
 * Carries out the mark-as-spam action once it has been confirmed. startAction posts a
 * SpamAccessEvent whose progress text comes from the undo-text provider. The event then builds an
 * Editor over the data manager from the dialog's editor factory. It registers itself as both the
 * completion listener and the undo listener and calls spam(), which returns an Undoable.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

public class MarkSpamCompleteDialog extends AccessActionDialog {

    static ActionDialog newInstance(EditorFactory factory, UndoStringProvider provider) {
        ActionDialog dialog = new MarkSpamCompleteDialog();
        dialog.setArguments(createArguments(factory, provider));
        return dialog;
    }

    @Override
    protected void startAction() {
        postAccessEvent(new SpamAccessEvent(this, getUndoProvider().getSpamMessage(getContext())));
    }

    /**
     * A static nested class, so it holds no implicit reference to the dialog; it reaches the
     * dialog and the data manager only through the ...OrThrow accessors.
     */
    private static class SpamAccessEvent extends UndoableDialogAccessEvent<MarkSpamCompleteDialog> {

        private static final long serialVersionUID = -3272148085021006818L;

        protected SpamAccessEvent(MarkSpamCompleteDialog fragmentBase,
                                  String progressMessage) {
            super(fragmentBase, progressMessage);
        }

        @Override
        Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The access callback holder is passed into the editor so that data access made during
            // spam() reports through it.
            return ((Editor) getFragmentOrThrow().getEditorFactory()
                    .edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(accessCallBackHolder))
                    .withUndoListener(this)
                    .spam();
        }
    }
}
