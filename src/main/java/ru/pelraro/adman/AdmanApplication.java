/*
 * Abstract application base whose onCreate builds an initializer that prepares the ad database,
 * starts the tracker with the subclass's tracking id and settings, and reports a first install.
 */
package ru.pelraro.adman;

import android.app.Application;

import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AdmanApplication")
public abstract class AdmanApplication extends Application {

    private AdmanInitializer initializer;

    @Override
    public void onCreate() {
        initializer = new AdmanInitializer(this, getTrackingId(), getTrackerConfig());
    }

    /**
     * Subclasses may override this to supply other tracker settings; the default only enables
     * sessions.
     */
    protected TrackerSettings getTrackerConfig() {
        return AdmanInitializer.createTrackerConfig();
    }

    protected abstract String getTrackingId();
}
