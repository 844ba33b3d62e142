package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs an undoable editor action for a headless action dialog, and logs the text that describes
 * its undo (the text the undoable carries, else the one the dialog gave). When the action
 * completes, the dialog reports RESULT_OK to its target with the editor factory and closes.
 */
@LogConfig(logLevel = Level.D, logTag = "UndoableDialogAccessEvent")
public abstract class UndoableDialogAccessEvent<T extends AccessActionDialog> extends DialogFragmentAccessEvent<T>
        implements UndoListener {

    private static final long serialVersionUID = -4313563367012906385L;
    private static final Log LOG = Log.getLog(UndoableDialogAccessEvent.class);

    private final String mProgressMessage;

    protected UndoableDialogAccessEvent(T fragment, String progressMessage) {
        super(fragment);
        mProgressMessage = progressMessage;
    }

    /**
     * Starts the action through the editor, with this event as its completion and undo listener.
     */
    abstract Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        getUndoableAction(accessCallBackHolder);
    }

    /**
     * What the target gets with RESULT_OK: the editor factory of the dialog.
     */
    protected Intent getResultIntent() {
        return new Intent().putExtra("editor_factory", getFragmentOrThrow().getEditorFactory());
    }

    @Override
    public void onComplete(T fragment, BaseCommand cmd) {
        super.onComplete(fragment, cmd);
        fragment.deliverResult(Activity.RESULT_OK, getResultIntent());
        fragment.dismissAllowingStateLoss();
    }

    @Override
    public void onUndoAvailable(Undoable command, String undoMessage) {
        LOG.d("undo available: " + (undoMessage != null ? undoMessage : mProgressMessage));
    }

    @Override
    public void onFinished() {
    }
}
