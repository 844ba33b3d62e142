/*
 * Base for headless action dialogs that keep an editor factory and an undo-message provider in
 * their fragment arguments. Subclasses read both back through the protected getters and may
 * override the undo callbacks, which do nothing here.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.EditorFactory;

public abstract class AccessActionDialog extends HeadlessDialogBase implements UndoListener {

    /**
     * The keys written here are the ones the two getters read, so arguments built any other way
     * make those getters return null.
     */
    public static Bundle createArguments(EditorFactory editorFactory, UndoStringProvider provider) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("editor_factory", editorFactory);
        bundle.putSerializable("undo_messages_provider", provider);
        return bundle;
    }

    protected UndoStringProvider getUndoProvider() {
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    public void onUndoAvailable(Undoable command, String undoMessage) {
    }

    @Override
    public void onFinished() {
    }
}
