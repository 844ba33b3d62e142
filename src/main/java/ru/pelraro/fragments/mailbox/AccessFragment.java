/*
 * Runs access events against the host activity's accessor and ties their lifetime to this
 * fragment. The accessor comes from the BaseMailActivity host in onAttach, with onActivityCreated
 * as a fallback. A DetachableWatcher collects detachables from three sources: prepareDetachables
 * at create time, each posted event, and anything callers add. The watcher is attached in
 * onCreate, written to the saved state in onSaveInstanceState and detached in onDestroy. Every
 * lifecycle callback appends its name to a log that toString prints.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractAccessFragment")
public abstract class AccessFragment extends BaseMailboxFragment implements
        AccessStateHolder,
        AccessStateVisitorAcceptor {

    /**
     * postAccessEvent dereferences this, so it has to be set before any event is posted; onAttach
     * sets it and onActivityCreated fills it if still null.
     */
    private SimpleAccessor accessor;
    private final DetachableWatcher<Fragment> detachableWatcher = new DetachableWatcher<>();

    /**
     * Callback names in arrival order, e.g. "onCreate, onStart, onResume"; read only by toString.
     */
    private List<String> lifecycleLog = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleLog.add("onCreate");
        // Without an activity there is no intent to read detachables from, but the watcher is
        // still attached with the saved state.
        if (getActivity() != null) {
            for (Detachable<?> detachable : prepareDetachables(getActivity().getIntent())) {
                // Unchecked cast: each detachable from prepareDetachables is treated as bound to a
                // Fragment.
                detachableWatcher.add((Detachable<Fragment>) detachable);
            }
        }
        detachableWatcher.attach(this, savedInstanceState);
    }

    /**
     * Subclass hook, called once from onCreate with the activity's intent; the default contributes
     * nothing.
     */
    protected Collection<Detachable<?>> prepareDetachables(Intent intent) {
        return Collections.emptyList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleLog.add("onAttach to " + activity);
        accessor = createAccessor(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (accessor == null) {
            accessor = createAccessor(getActivity());
        }
    }

    protected SimpleAccessor createAccessor(Activity context) {
        // Subclasses may override to supply a different accessor.
        return FileSizeFormatter.cast(context, BaseMailActivity.class).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        lifecycleLog.add("onDetach from " + getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleLog.add("onDestroy");
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleLog.add("onSaveInstanceState");
        // Written into the bundle that onCreate later passes back to attach.
        detachableWatcher.save(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleLog.add("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleLog.add("onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleLog.add("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleLog.add("onPause");
    }

    @Override
    public final void postAccessEvent(BaseAccessEvent event) {
        if (getActivity() != null) {
            detachableWatcher.add(event);
            getAccessor().access(event, event);
        }
    }

    public void addDetachable(Detachable detachable) {
        detachableWatcher.add(detachable);
    }

    public void addDetachableWithFlag(Detachable detachable, boolean flag) {
        detachableWatcher.add(detachable, flag);
    }

    @Override
    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    /**
     * Detaches first, then empties the watcher; later adds start from an empty set.
     */
    public void detachAndClear() {
        detachableWatcher.detach();
        detachableWatcher.clear();
    }

    private SimpleAccessor getAccessor() {
        return accessor;
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        // Visitors walk the watched detachables rather than the fragment itself.
        detachableWatcher.acceptVisitor(visitor);
    }

    @Override
    public String toString() {
        return super.toString() + " Lifecycle_log: {" + TextUtils.join(", ", lifecycleLog) + "}";
    }
}
