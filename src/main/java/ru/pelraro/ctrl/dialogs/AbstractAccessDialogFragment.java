/*
 * A dialog fragment base that hands access events to an accessor taken from its hosting activity.
 * A watcher keeps track of pending events across the fragment lifecycle. onCreate attaches the
 * watcher with any saved state, onSaveInstanceState saves it, and onDetach detaches it. onAttach
 * fetches the accessor each time, so it follows the current host. postAccessEvent registers an
 * event with the watcher before passing it to that accessor, and does this only while an activity
 * is attached.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.AccessStateHolder;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractAccessDialogFragment")
public abstract class AbstractAccessDialogFragment extends ResultReceiverDialog implements AccessStateHolder, AccessStateVisitorAcceptor {

    private final DetachableWatcher<Fragment> detachableWatcher = new DetachableWatcher<>();
    private SimpleAccessor accessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state passed here is the bundle written by detachableWatcher.save in
        // onSaveInstanceState.
        detachableWatcher.attach(this, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseMailActivity, and the accessor is taken from it on every attach,
        // so a recreated activity supplies a fresh one.
        BaseMailActivity host = FileSizeFormatter.cast(activity, BaseMailActivity.class);
        accessor = host.getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        detachableWatcher.save(outState);
    }

    @Override
    public final void postAccessEvent(BaseAccessEvent event) {
        // An event posted while no activity is attached is dropped: it is neither tracked nor
        // accessed.
        if (getActivity() != null) {
            // The event is registered with the watcher before the accessor runs it, so it is
            // already tracked while access is under way.
            detachableWatcher.add(event);
            isAttachedAndSaved().access(event, event);
        }
    }

    @Override
    public void removeDetachable(Detachable detachable) {
        // Lets a finished event be taken off the watcher.
        detachableWatcher.remove(detachable);
    }

    private SimpleAccessor isAttachedAndSaved() {
        return accessor;
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        detachableWatcher.acceptVisitor(visitor);
    }
}
