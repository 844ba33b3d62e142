/*
 * Wraps ResultReceiver so the object that receives results can be swapped or cleared. Results that
 * arrive while no listener is set are dropped, not queued, and delivery goes through the Handler
 * given to the constructor.
 */
package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class DetachableResultReceiver extends ResultReceiver {

    private ResultListener listener;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Call this before the listener's owner goes away, so that late results no longer reach it.
     */
    public void clearListener() {
        listener = null;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
}
