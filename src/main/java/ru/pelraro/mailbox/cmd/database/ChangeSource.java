/*
 * Lets listeners subscribe to notifications of additions (with their insert position), removals
 * and changes of items.
 */
package ru.pelraro.mailbox.cmd.database;

public interface ChangeSource<T> {

    void subscribe(ChangeListener<T> changeListener);

    public static interface ChangeListener<T> {

        void onAdded(T addedItem, InsertPosition insertPosition);

        void onRemoved(T removedItem);

        void onChanged(T oldItem, T newItem);
    }

}
