/*
 * Hosts a SecuritySettingsFragment in the fragment_container of the security_settings layout and
 * logs a Security_View analytics event each time the activity is created.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ui.BaseMailActivity;

public class SecuritySettingsActivity extends BaseMailActivity {

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_settings);
        addFragmentToContainer(R.id.fragment_container, new SecuritySettingsFragment());

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Logging is skipped when the activity is a NullContextWrapper; the event carries no
        // parameters.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Security_View", params);
        }
    }
}
