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
 * Runs an undoable editor action for a headless action dialog. While the action can be undone,
 * the event holds its {@link Undoable} and the text that describes it (the text the undoable
 * carries, else the one the dialog gave). When the action completes, the dialog reports
 * RESULT_OK to its target with the editor factory and closes.
 */
@LogConfig(logLevel = Level.D, logTag = "UndoableDialogAccessEvent")
public abstract class UndoableDialogAccessEvent<T extends AccessActionDialog> extends DialogFragmentAccessEvent<T>
        implements UndoListener {

    private static final long serialVersionUID = -4313563367012906385L;
    private static final Log LOG = Log.getLog(UndoableDialogAccessEvent.class);

    private final String mProgressMessage;
    private transient Undoable mUndoable;
    private String mUndoMessage;

    protected UndoableDialogAccessEvent(T fragment, String progressMessage) {
        super(fragment);
        mProgressMessage = progressMessage;
        mUndoMessage = progressMessage;
    }

    /**
     * Starts the action through the editor, with this event as its completion and undo listener.
     */
    abstract Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        mUndoable = getUndoableAction(accessCallBackHolder);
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
        mUndoable = command;
        mUndoMessage = undoMessage != null ? undoMessage : mProgressMessage;
        LOG.d("undo available: " + mUndoMessage);
    }

    @Override
    public void onFinished() {
        mUndoable = null;
    }

    /**
     * The action while it can still be undone, else null.
     */
    public Undoable getUndoable() {
        return mUndoable;
    }

    public String getUndoMessage() {
        return mUndoMessage;
    }

    /**
     * Takes the action back, if it still can be.
     */
    public boolean undo() {
        Undoable undoable = mUndoable;
        if (undoable == null) {
            return false;
        }
        mUndoable = null;
        undoable.undo();
        return true;
    }
}
