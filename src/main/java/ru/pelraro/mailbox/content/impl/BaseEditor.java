/*
 * Shared base for mailbox editors. The read, unread, flag and unflag methods route through mark(),
 * and submitRequest wraps each update in an undoable so it can be reverted. When an undo listener
 * is set, the undoable is registered with the undo controller and given the listeners. A delay
 * task for the user's undo delay is then queued at high priority, before the update is submitted
 * with a completion listener made by the subclass.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.DelayTask;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.UndoRevertCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.UndoCompleteListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;

abstract class BaseEditor<T extends BaseEditor<?>> extends ActionBuilderImpl<T> implements Editor<T> {
	/**
	 * Optional; when it is null, submitRequest neither registers the undoable nor queues the delay
	 * task.
	 */
	private UndoListener mUndoListener;

	public BaseEditor(Context context, CommonDataManager dataManager) {
		super(context, dataManager);
	}

	@Override
	public T withUndoListener(UndoListener undoListener) {
		mUndoListener = undoListener;
		// Unchecked cast to the self type, so chained calls keep the subclass type.
		return (T) this;
	}

    public UndoListener getUndoListener() {
        return mUndoListener;
    }

    /**
     * Subclasses build the listener that completes the update; it receives the undoable and the
     * delay task, which was queued only if an undo listener exists.
     */
    abstract UndoCompleteListener createRequestCompleteListener(Undoable undoable, Cancelable delayTask);

	@Override
	public Undoable read() throws AccessibilityException {
		// Reading clears the unread flag, so read() maps to UNREAD_UNSET and unread() to
		// UNREAD_SET.
		return mark(MarkOperation.UNREAD_UNSET);
	}

	@Override
	public Undoable unread() throws AccessibilityException {
		return mark(MarkOperation.UNREAD_SET);
	}

    @Override
    public Undoable flag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_SET);
    }

    @Override
    public Undoable unflag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_UNSET);
    }

    <V> Undoable submitRequest(BaseCommand<?,?> update, Class<V> undoCommandResultType) throws AccessibilityException {
		// The undoable is created before submission and returned even without a listener, so
		// callers always get one back.
		Undoable undoable = new UndoRevertCommand<>(getContext(), undoCommandResultType);
        UndoListener undoListener = getUndoListener();
        DelayTask undoDelay = new DelayTask(BaseSettingsActivity.getUndoDelay(getContext()));
        if (undoListener != null) {
            getDataManager().getUndoController().register(undoable);

            undoable.addListener(undoListener);
            // UndoListenerImpl detaches itself when the undoable finishes.
            undoable.addListener(new UndoListenerImpl(undoable));

            RequestArbitor.from(getContext()).submit(undoDelay, Priority.HIGH);
        }
        UndoCompleteListener undoCompleteListener = createRequestCompleteListener(undoable, undoDelay);
        getDataManager().submitRequest(update, undoCompleteListener);
		return undoable;
	}

    /**
     * Removes itself from the undoable on finish; undo-available events are ignored.
     */
    private static class UndoListenerImpl implements UndoListener {
        private final Undoable mUndoable;

        private UndoListenerImpl(Undoable undoable) {
            mUndoable = undoable;
        }

        @Override
        public void onUndoAvailable(Undoable command, String undoMessage) {

        }

        @Override
        public void onFinished() {
            mUndoable.removeListener(this);
        }
    }
}
