package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.DetachableRegistry;
import ru.pelraro.util.UndoEventRegistry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs an undoable editor action for a headless action dialog. When the action completes, the
 * dialog reports RESULT_OK to its target with the editor factory and the id of this event
 * ("extra_undo"), and closes. The screen that gets the id offers the undo: a bar with the text
 * that describes it (the text the undoable carries, else the one the dialog gave) and an undo
 * button, shown once the change can be undone.
 */
@LogConfig(logLevel = Level.D, logTag = "UndoableDialogAccessEvent")
public abstract class UndoableDialogAccessEvent<T extends AccessActionDialog> extends DialogFragmentAccessEvent<T>
        implements UndoListener {

    private static final long serialVersionUID = -4313563367012906385L;
    private static final Log LOG = Log.getLog(UndoableDialogAccessEvent.class);

    private final String mProgressMessage;
    private transient Undoable mUndoable;
    private transient String mUndoMessage;
    private transient View mOfferView;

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
        return new Intent().putExtra("editor_factory", getFragmentOrThrow().getEditorFactory())
                .putExtra("extra_undo", String.valueOf(UndoEventRegistry.from(getAppContextOrThrow()).register(this)));
    }

    /**
     * Offers the undo of the action whose id the intent carries, on the given screen.
     */
    public static void offerUndo(Activity activity, Intent intent) {
        Object event = intent == null || !intent.hasExtra("extra_undo") ? null
                : DetachableRegistry.getInstance(activity).get(Integer.parseInt(intent.getStringExtra("extra_undo")));
        if (event instanceof UndoableDialogAccessEvent) {
            ((UndoableDialogAccessEvent<?>) event).offerUndo(activity.findViewById(android.R.id.content));
        }
    }

    private synchronized void offerUndo(View view) {
        mOfferView = view;
        final Undoable undoable = mUndoable;
        final String message = mUndoMessage;
        if (undoable == null || view == null) {
            return;
        }
        mOfferView = null;
        view.post(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoable.undo();
                    }
                }).show();
            }
        });
    }

    @Override
    public void onComplete(T fragment, BaseCommand cmd) {
        super.onComplete(fragment, cmd);
        fragment.deliverResult(Activity.RESULT_OK, getResultIntent());
        fragment.dismissAllowingStateLoss();
    }

    @Override
    public synchronized void onUndoAvailable(Undoable command, String undoMessage) {
        LOG.d("undo available: " + (undoMessage != null ? undoMessage : mProgressMessage));
        mUndoable = command;
        mUndoMessage = undoMessage != null ? undoMessage : mProgressMessage;
        offerUndo(mOfferView);
    }

    @Override
    public synchronized void onFinished() {
        mUndoable = null;
    }
}
