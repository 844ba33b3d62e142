/*
 * Keeps observers in a copy-on-write list, so notifyObservers walks a snapshot: observers added or
 * removed during a notification take effect from the next one. The same observer can be added
 * twice and is then notified twice.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressObservableImpl<T> implements ProgressObservable<T> {

    private List<ProgressObserver<T>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(ProgressObserver<T> observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<T> observer) {
        observers.remove(observer);
    }

    @Override
    public List<ProgressObserver<T>> getObservers() {
        return observers;
    }

    @Override
    public void notifyObservers(T object) {
        for (ProgressObserver<T> observer : observers) {
            observer.updateProgress(object);
        }
    }
}
