package ru.pelraro.mailbox.cmd;

import java.util.List;

/**
 * Keeps progress observers and passes each update object to them.
 */
public interface ProgressObservable<T> {

    void addObserver(ProgressObserver<T> observer);

    void removeObserver(ProgressObserver<T> observer);

    List<ProgressObserver<T>> getObservers();

    void notifyObservers(T object);
}
