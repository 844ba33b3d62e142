/*
 * Shows the folders settings fragment in the content area for the "account_login" extra and logs a
 * view event on every creation.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.FoldersSettingsFragment;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Hosts the folders settings fragment for the account passed in the intent.
 */
public class FoldersSettingsActivity extends BaseMailActivity {

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // The tag check keeps a recreated activity, whose fragment manager already restored the
        // fragment, from adding a duplicate.
        if (fm.findFragmentByTag("folders_settings_fragment")  == null){
            FoldersSettingsFragment fragment = FoldersSettingsFragment.newInstance(getIntent().getStringExtra("account_login"));

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment, "folders_settings_fragment");
            ft.commit();
        }

        // The view event carries no parameters and is skipped when this instance is a
        // NullContextWrapper.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (! ((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_Folders_View", params);
        }
    }
}
