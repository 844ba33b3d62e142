/*
 * Mutable options passed to the tracker: debug mode, session tracking and callback are settable,
 * while trackingEnabled and adIdEnabled have no setters and stay true.
 */
package ru.pelraro.android.mytracker;

import ru.pelraro.android.mytracker.callbacks.TrackerCallback;

public final class TrackerSettings {

    private boolean debugMode;
    private boolean trackingEnabled = true;
    private boolean adIdEnabled = true;
    /**
     * Null until setCallback is called.
     */
    private TrackerCallback callback;
    /**
     * False unless set; debugMode likewise defaults to false.
     */
    private boolean sessionEnabled;

    public void setCallback(TrackerCallback callback){
        this.callback = callback;
    }

    public void setSessionEnabled(boolean sessionEnabled) {
        this.sessionEnabled = sessionEnabled;
    }

    public boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public TrackerCallback getCallback() {
        return callback;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isAdIdEnabled() {
        return adIdEnabled;
    }

}
