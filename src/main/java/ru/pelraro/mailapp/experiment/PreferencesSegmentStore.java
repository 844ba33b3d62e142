/*
 * Persists a single segment flag in default shared preferences under is_experimental_segment, the
 * same key for every store instance.
 */
package ru.pelraro.mailapp.experiment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferencesSegmentStore implements RandomSegment.SegmentStore {

    private final SharedPreferences preferences;

    public PreferencesSegmentStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean hasSegment() {
        // Presence of the key, not its value, tells whether a segment was already drawn.
        return preferences.contains("is_experimental_segment");
    }

    @Override
    public boolean loadSegment() {
        return preferences.getBoolean("is_experimental_segment", false);
    }

    @Override
    public void saveSegment(boolean value) {
        // apply writes asynchronously and reports no failure to the caller.
        preferences.edit().putBoolean("is_experimental_segment", value).apply();
    }
}
