/*
 * Hosts the filters settings fragment for the login passed in the "account_login" extra and logs a
 * view event each time the activity is created.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.FiltersSettingsFragment;
import ru.pelraro.ui.BaseMailActivity;

public class FiltersSettingsActivity extends BaseMailActivity {

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Looking up the tag first keeps a recreated activity, whose fragment manager restores the
        // fragment, from adding a second copy.
        Fragment fragment = fm.findFragmentByTag("filters_settings_fragment");
        if (fragment  == null){
            fragment = FiltersSettingsFragment.newInstance(getIntent().getStringExtra("account_login"));

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment, "filters_settings_fragment");
            ft.commit();
        }

        // The event is sent with an empty parameter map, and only when this instance is not a
        // NullContextWrapper.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (! ((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_Filters_View", params);
        }
    }
}
