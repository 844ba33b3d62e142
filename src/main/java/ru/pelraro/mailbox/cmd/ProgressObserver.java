package ru.pelraro.mailbox.cmd;

/**
 * Receives each progress update object from an observable.
 */
public interface ProgressObserver<T> {

    void updateProgress(T object);
}
