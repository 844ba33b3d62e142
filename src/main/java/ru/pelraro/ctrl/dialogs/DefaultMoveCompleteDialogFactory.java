package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Moves with {@link MoveToFolderDialog}, which reports back at once with an undo id, while the
 * move itself goes on.
 */
public class DefaultMoveCompleteDialogFactory extends MoveCompleteDialogAbstractFactory {

    private static final long serialVersionUID = -3795047233622862412L;

    @Override
    public ActionDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                                 UndoStringProvider undoStringProvider) {
        return MoveToFolderDialog.newInstance(folderId, editorFactory, undoStringProvider);
    }
}
