package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Moves with {@link MoveFolderDialog}, which reports back only when the move has completed; for
 * screens that close or reload after the move.
 */
public class WaitForActionDialogComplereFactory extends MoveCompleteDialogAbstractFactory {

    private static final long serialVersionUID = 2860710135470313664L;

    @Override
    public ActionDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                                 UndoStringProvider undoStringProvider) {
        return MoveFolderDialog.newInstance(folderId, editorFactory, undoStringProvider);
    }
}
