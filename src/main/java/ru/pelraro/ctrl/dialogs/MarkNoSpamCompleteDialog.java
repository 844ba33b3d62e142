/*
 * Marks the items selected by the editor factory as not spam, with undo support. startAction
 * resolves the unspam undo text and posts a MarkNoSpamAccessEvent. That event builds an Editor
 * from the data manager, attaches the access callback and itself as completion and undo listener,
 * and returns the Undoable produced by unspam to the UndoableDialogAccessEvent base.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkNoSpamCompleteDialog")
public class MarkNoSpamCompleteDialog extends AccessActionDialog {

    static ActionDialog newInstance(EditorFactory editorFactory,
                                    UndoStringProvider undoProvider) {
        ActionDialog dialog = new MarkNoSpamCompleteDialog();
        dialog.setArguments(createArguments(editorFactory, undoProvider));
        return dialog;
    }

    @Override
    protected void startAction() {
        // The undo message is resolved from the provider with the current context before the event
        // is posted, and it travels inside the event.
        postAccessEvent(new MarkNoSpamAccessEvent(this, getUndoProvider().getUnspamMessage(getContext())));
    }

    private static class MarkNoSpamAccessEvent extends UndoableDialogAccessEvent<MarkNoSpamCompleteDialog> {
        private static final long serialVersionUID = 79420433756377028L;

        protected MarkNoSpamAccessEvent(MarkNoSpamCompleteDialog fragment, String undoMessage) {
            super(fragment, undoMessage);
        }

        @Override
        Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder)
                throws AccessibilityException {
            // The editor is created from the dialog's editor factory and the data manager, both
            // obtained through the throwing getters, so a missing dialog or data manager ends
            // access with an exception.
            Editor editor = getFragmentOrThrow().getEditorFactory().edit(getDataManagerOrThrow());
            return ((Editor) editor.withAccessCallBack(accessCallBackHolder))
                    .withCompleteListener(this)
                    .withUndoListener(this)
                    .unspam();
        }
    }
}
