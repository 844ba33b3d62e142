package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Makes the dialog that moves the edited items to a folder once the user has chosen it. It travels
 * in fragment arguments, so it is serializable.
 */
public abstract class MoveCompleteDialogAbstractFactory implements Serializable {

    private static final long serialVersionUID = 5129864411378129037L;

    public abstract ActionDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                                          UndoStringProvider undoStringProvider);
}
