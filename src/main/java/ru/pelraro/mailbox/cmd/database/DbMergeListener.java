/*
 * Change listener for merges, adding start and finish callbacks.
 */
package ru.pelraro.mailbox.cmd.database;

public interface DbMergeListener<T> extends ChangeTracker.ChangeListener<T> {
    void onStart();
    void onFinish();
}
