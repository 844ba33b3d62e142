package ru.pelraro.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;

/**
 * A sign-in task run in the background whose progress steps can be observed; its result bundle
 * goes to the callback on the main thread.
 */
public abstract class ObservableAuthTask extends AsyncTask<String, ProgressStep, Bundle> implements ProgressObservable<ProgressStep> {

    private final ResultCallback2 mCallback;
    // An ArrayList, so that it can travel in a bundle as a Serializable.
    private final ArrayList<ProgressObserver<ProgressStep>> mObservers = new ArrayList<>();

    protected ObservableAuthTask(ResultCallback2 callback) {
        mCallback = callback;
    }

    @Override
    protected abstract Bundle doInBackground(String... params);

    @Override
    protected void onPostExecute(Bundle result) {
        handleResult(result);
    }

    protected void handleResult(Bundle result) {
        if (mCallback != null) {
            mCallback.onResult(result);
        }
    }

    /**
     * The observers registered so far: the list itself, so steps of nested requests reach later
     * observers as well.
     */
    public ArrayList<ProgressObserver<ProgressStep>> getObserverList() {
        return mObservers;
    }

    @Override
    public synchronized void addObserver(ProgressObserver<ProgressStep> observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public synchronized void removeObserver(ProgressObserver<ProgressStep> observer) {
        mObservers.remove(observer);
    }

    @Override
    public List<ProgressObserver<ProgressStep>> getObservers() {
        return mObservers;
    }

    @Override
    public void notifyObservers(ProgressStep step) {
        for (ProgressObserver<ProgressStep> observer : new ArrayList<>(mObservers)) {
            observer.updateProgress(step);
        }
    }
}
