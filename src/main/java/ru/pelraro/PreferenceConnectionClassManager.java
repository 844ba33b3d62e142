/*
 * Takes connection quality from the "test_signal_quality" preference. It applies the stored value
 * at construction and again on each change to that key.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

public class PreferenceConnectionClassManager extends MailRuConnectionClassManager
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    protected PreferenceConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Shared preferences hold their listeners weakly, so this manager must stay referenced
        // elsewhere for changes to keep arriving.
        prefs.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(prefs, "test_signal_quality");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("test_signal_quality".equals(key)) {
            // The stored string must be the name of a ConnectionQuality constant, or valueOf
            // throws IllegalArgumentException; a missing value means UNKNOWN.
            ConnectionQuality quality = ConnectionQuality.valueOf(sharedPreferences.getString(key, ConnectionQuality.UNKNOWN.name()));
            if (getQuality() != quality) {
                updateConnectionQuality(quality);
            }
        }
    }
}
