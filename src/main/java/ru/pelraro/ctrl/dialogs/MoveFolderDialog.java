/*
 * Runs an undoable move to the folder id held in the arguments, behind a progress dialog.
 * newInstance adds that id to the editor factory and undo provider arguments. startAction builds
 * the undo message and posts a MoveFolderEvent, whose getUndoableAction performs the move through
 * an Editor obtained from the stored factory.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

public class MoveFolderDialog extends MoveToFolderDialog {

    public static ActionDialog newInstance(long folderId, EditorFactory editorFactory, UndoStringProvider undoProvider) {
        ActionDialog dialog = new MoveFolderDialog();
        Bundle args = createArguments(editorFactory, undoProvider);
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startAction() {
        // The message is computed here, while the fragment and its data manager are at hand, and
        // travels with the event.
        String message = getFolderMessage(getUndoProvider(), getDataManager(), getFolderId());
        postAccessEvent(new MoveFolderEvent(this, message));
    }

    private static class MoveFolderEvent extends UndoableDialogAccessEvent<MoveToFolderDialog> {

        private static final long serialVersionUID = 7710123174357416531L;

        protected MoveFolderEvent(MoveToFolderDialog fragment, String message) {
            super(fragment, message);
        }

        @Override
        Undoable getUndoableAction(AccessCallBackHolder accessCallBack) throws AccessibilityException {
            MoveToFolderDialog fragment = getFragmentOrThrow();
            // The event registers itself as both completion and undo listener, so it hears the
            // result of the move and of any undo.
            return ((Editor) fragment.getEditorFactory().edit(getDataManagerOrThrow())
                    .withAccessCallBack(accessCallBack))
                    .withCompleteListener(this)
                    .withUndoListener(this)
                    .move(fragment.getFolderId());
        }
    }
}
