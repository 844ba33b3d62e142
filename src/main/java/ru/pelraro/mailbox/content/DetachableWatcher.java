package ru.pelraro.mailbox.content;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the detachables (access events, listeners, tasks) of one component: attaches them to the
 * component, detaches them when it goes away, and saves the serializable ones into the component's
 * state so that a recreated component gets them back.
 */
@LogConfig(logLevel = Level.D, logTag = "DetachableWatcher")
public class DetachableWatcher<T> {

    private static final String KEY_DETACHABLES = "detachable_watcher_detachables";

    private final List<Detachable<T>> mDetachables = new ArrayList<Detachable<T>>();
    /**
     * Detachables that live only as long as this instance and are never written to the state.
     */
    private final Set<Detachable<T>> mNotSaved = new HashSet<Detachable<T>>();
    private T mTarget;

    public synchronized void add(Detachable<T> detachable) {
        add(detachable, false);
    }

    /**
     * @param notSaved true keeps the detachable out of {@link #save(Bundle)}
     */
    public synchronized void add(Detachable<T> detachable, boolean notSaved) {
        if (detachable == null) {
            return;
        }
        if (!mDetachables.contains(detachable)) {
            mDetachables.add(detachable);
        }
        if (notSaved) {
            mNotSaved.add(detachable);
        }
    }

    public synchronized void remove(Detachable<T> detachable) {
        mDetachables.remove(detachable);
        mNotSaved.remove(detachable);
    }

    public synchronized int size() {
        return mDetachables.size();
    }

    public synchronized void clear() {
        mDetachables.clear();
        mNotSaved.clear();
    }

    /**
     * Restores the detachables saved in the state, if any, and attaches all of them to the target.
     */
    @SuppressWarnings("unchecked")
    public synchronized void attach(T target, Bundle savedInstanceState) {
        mTarget = target;
        if (savedInstanceState != null) {
            Serializable saved = savedInstanceState.getSerializable(KEY_DETACHABLES);
            if (saved instanceof ArrayList) {
                for (Object item : (ArrayList<Object>) saved) {
                    if (item instanceof Detachable) {
                        add((Detachable<T>) item);
                    }
                }
            }
        }
        for (Detachable<T> detachable : new ArrayList<Detachable<T>>(mDetachables)) {
            detachable.onAttach(target);
        }
    }

    public synchronized void detach() {
        mTarget = null;
        for (Detachable<T> detachable : new ArrayList<Detachable<T>>(mDetachables)) {
            detachable.onDetach();
        }
    }

    public synchronized void save(Bundle outState) {
        ArrayList<Serializable> toSave = new ArrayList<Serializable>();
        for (Detachable<T> detachable : mDetachables) {
            if (detachable instanceof Serializable && !mNotSaved.contains(detachable)) {
                toSave.add((Serializable) detachable);
            }
        }
        outState.putSerializable(KEY_DETACHABLES, toSave);
    }

    /**
     * Shows the visitor every held access event with the state of its last access attempt.
     */
    public synchronized void acceptVisitor(AccessStateVisitorAcceptor.Visitor visitor) {
        for (Detachable<T> detachable : new ArrayList<Detachable<T>>(mDetachables)) {
            if (detachable instanceof AccessStateVisitorAcceptor) {
                ((AccessStateVisitorAcceptor) detachable).acceptVisitor(visitor);
            }
        }
    }
}
