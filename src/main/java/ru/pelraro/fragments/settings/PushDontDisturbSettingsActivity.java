/*
 * Shows the do-not-disturb settings: a switch row above a preference list that is hidden while the
 * switch is off. The list's visibility follows the stored switch value on creation and every later
 * toggle. Opening the screen, toggling the switch and changing the mode preference each log an
 * analytics event, unless the activity is a NullContextWrapper.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;

public class PushDontDisturbSettingsActivity extends SwitchActivity {

    @Analytics
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_dont_disturb_preference);
        setTitle(R.string.mapp_set_notif_dont_disturb);

        initSwitchView();
        // Initial visibility comes from the stored switch value, not from the switch widget's
        // state.
        updateListVisibility(readStoredValue());
        findPreference("prefs_key_push_disturb_mode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Analytics
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("State", String.valueOf(newValue));
                if (!((Object) PushDontDisturbSettingsActivity.this instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(PushDontDisturbSettingsActivity.this).logEvent("Notifications_DoNotDisturb_Action", params);
                }
                // Returning true lets the new mode value be stored; logging does not veto the
                // change.
                return true;
            }
        });
        final Map<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Notifications_DoNotDisturb_View", params);
        }
    }

    @Analytics
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The parent handles the switch change first; only then is the list shown or hidden to
        // match.
        super.onCheckedChanged(buttonView, isChecked);
        updateListVisibility(isChecked);
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("State", String.valueOf(isChecked));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Notifications_DoNotDisturb_Action", params);
        }
    }

    private void updateListVisibility(boolean isEnabled) {
        if (isEnabled) {
            getListView().setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the list but keeps its space in the layout.
            getListView().setVisibility(View.INVISIBLE);
        }
    }
}
