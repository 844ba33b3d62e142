/*
 * Contract for a source of connection quality: listeners are told of changes, stop ends the
 * source's work, and getQuality is annotated never to return null.
 */
package ru.pelraro;

import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

public interface ConnectionClassProvider {

    interface ConnectionClassListener {
        void onConnectionClassChanged(ConnectionQuality connectionQuality);
    }

    void addListener(ConnectionClassListener connectionClassListener);

    void removeListener(ConnectionClassListener connectionClassListener);

    void stop();

    @NonNull
    ConnectionQuality getQuality();

}
