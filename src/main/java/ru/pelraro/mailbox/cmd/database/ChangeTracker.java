package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what one merge changed in the database (items added, removed and changed) and replays
 * it to every listener that subscribes, in the order it happened. A merge result hands it on as
 * the source of its changes.
 */
public class ChangeTracker<T> implements ChangeSource<T>, ChangeSourceProvider<T> {

    private final List<Change<T>> mChanges = new ArrayList<Change<T>>();
    private int mRemovedRows;

    public synchronized void added(T item, InsertPosition position) {
        mChanges.add(new Change<T>(Change.ADDED, null, item, position));
    }

    public synchronized void removed(T item) {
        mChanges.add(new Change<T>(Change.REMOVED, item, null, null));
    }

    public synchronized void changed(T oldItem, T newItem) {
        mChanges.add(new Change<T>(Change.CHANGED, oldItem, newItem, null));
    }

    /**
     * Rows a merge removed in bulk (the tails beyond the merged range), which are not reported
     * one by one.
     */
    public synchronized void removedRows(int count) {
        mRemovedRows += count;
    }

    public synchronized List<T> getAddedAndChanged() {
        List<T> result = new ArrayList<T>();
        for (Change<T> change : mChanges) {
            if (change.mType != Change.REMOVED) {
                result.add(change.mNewItem);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean hasChanges() {
        return !mChanges.isEmpty() || mRemovedRows > 0;
    }

    @Override
    public List<ChangeSource<T>> getChangeSources() {
        return Collections.<ChangeSource<T>>singletonList(this);
    }

    @Override
    public void subscribe(ChangeListener<T> listener) {
        List<Change<T>> changes;
        synchronized (this) {
            changes = new ArrayList<Change<T>>(mChanges);
        }
        for (Change<T> change : changes) {
            switch (change.mType) {
                case Change.ADDED:
                    listener.onAdded(change.mNewItem, change.mPosition);
                    break;
                case Change.REMOVED:
                    listener.onRemoved(change.mOldItem);
                    break;
                default:
                    listener.onChanged(change.mOldItem, change.mNewItem);
                    break;
            }
        }
    }

    private static class Change<T> {
        static final int ADDED = 0;
        static final int REMOVED = 1;
        static final int CHANGED = 2;

        final int mType;
        final T mOldItem;
        final T mNewItem;
        final InsertPosition mPosition;

        Change(int type, T oldItem, T newItem, InsertPosition position) {
            mType = type;
            mOldItem = oldItem;
            mNewItem = newItem;
            mPosition = position;
        }
    }
}
