/*
 * Does one-time startup work in its constructor: it creates the ad database helper, enables and
 * initializes the tracker, then checks a flag in the default preferences so that an install event
 * is sent only on first launch. The flag is written false before the install intent goes out, so
 * later constructions skip that step.
 */
package ru.pelraro.adman;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.adman.cache.DatabaseHelper;
import ru.pelraro.android.mytracker.MyTracker;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.util.log.Log;

public class AdmanInitializer {

    private static final Log log = Log.getLog(AdmanApplication.class);
    private static final String FIRST_LAUNCH_KEY = "first_launch";

    private final Context context;
    private DatabaseHelper database;

    public AdmanInitializer(Context context, String trackerId, TrackerSettings settings) {
        // The context must be set first because createDataBase reads this field.
        this.context = context;
        this.database =  createDataBase();
        initTracker(trackerId, settings);
        if (isFirstLaunch()) {
            markFirstLaunch();
        }
    }

    private boolean isFirstLaunch() {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as true, so a fresh install counts as a first launch.
        return prefer.getBoolean(FIRST_LAUNCH_KEY, true);
    }

    private void markFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIRST_LAUNCH_KEY, false).apply();
        // The null referrer means sendTrackInstall adds no referrer extra to the intent.
        BaseAdmanService.sendTrackInstall(context, null);
    }

    private void initTracker(String trackerId, TrackerSettings settings) {
        MyTracker.setEnabled(true);
        MyTracker.init(trackerId, settings, context);
    }


    /**
     * Overridable hook called from the constructor, after the context has been assigned.
     */
    protected DatabaseHelper createDataBase() {
        return new DatabaseHelper(context);
    }

    public static TrackerSettings createTrackerConfig() {
        TrackerSettings config = new TrackerSettings();
        config.setSessionEnabled(true);
        return config;
    }
}
