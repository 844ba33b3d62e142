/*
 * Access event tied to a fragment that is also an AccessStateHolder: once access is granted it
 * posts itself to that holder, and when its command completes it removes itself from the holder's
 * detachables. Work that must touch the fragment goes through handleAction, which runs it at once
 * when a fragment is present and keeps it, so onAttach can run it after reattachment and then
 * clear it.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.AccessStateHolder;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TransitionAccessEvent")
public abstract class TransitionAccessEvent<T extends Fragment & AccessStateHolder, I> extends BaseAccessEvent<T> {

    /**
     * Serializable so a pending action is kept with the event while no fragment is attached.
     */
    private SerializableRunnable mPendingAction;

    public TransitionAccessEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        // A null fragment casts to null, so posting is skipped while no fragment is held.
        AccessStateHolder component = getFragmentAsAccessorComponent(getFragment());
        if (component != null) {
            component.postAccessEvent(this);
        }
    }

    @Override
    public void onCommandComplete(BaseCommand command) {
        super.onCommandComplete(command);
        onEventComplete();
    }

    @Override
    public void onEventComplete() {
        AccessStateHolder component = getFragmentAsAccessorComponent(getFragment());
        if (component != null) {
            component.removeDetachable(this);
        }
    }

    private AccessStateHolder getFragmentAsAccessorComponent(Fragment fragment) {
        // The bound on T makes every such fragment an AccessStateHolder, so this cast cannot fail
        // for a non-null fragment.
        return (AccessStateHolder) fragment;
    }

    public abstract I getFragmentAsInterface(Fragment fragment);

    @Override
    public void onAttach(T fragment) {
        super.onAttach(fragment);
        if (getFragment() != null && mPendingAction != null) {
            mPendingAction.run();
            mPendingAction = null;
        }
    }

    protected void handleAction(SerializableRunnable action) {
        mPendingAction = action;
        if (getFragment() != null) {
            mPendingAction.run();
        }
    }

    public interface SerializableRunnable extends Serializable, Runnable {}
}
