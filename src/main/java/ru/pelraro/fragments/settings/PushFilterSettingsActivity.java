/*
 * Shows the push filtration sub-screen loaded from push_filter_preference. On every resume it sets
 * the summary of each of its three filter entries to the on/off text for that entry's stored
 * boolean. When no push_social_networks_and_services_id is stored, it disables the social and
 * coupon entries.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

public class PushFilterSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_filter_preference);
        setTitle(R.string.mapp_settings_filtration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are re-read each time the screen returns to the front, not only when it is
        // created.
        updateFilterSummaries();
    }

    private void updateFilterSummaries() {
        // Each filter defaults to off when nothing is stored under its key.
        boolean isFolderOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_folder_screen", false);
        boolean isSocialOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_social_screen", false);
        boolean isCouponOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_coupon_screen", false);
        Preference folderPreference = findPreference("push_filtration_folder_screen");
        Preference socialNetworksPreference = findPreference("push_filtration_social_screen");
        Preference couponsPreference = findPreference("push_filtration_coupon_screen");
        folderPreference.setSummary(getStateSummary(isFolderOn, this));
        socialNetworksPreference.setSummary(getStateSummary(isSocialOn, this));
        couponsPreference.setSummary(getStateSummary(isCouponOn, this));
        String socialNetworksAndServicesId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("push_social_networks_and_services_id", null);
        // The folder filter stays enabled in this case; only the two entries tied to that id are
        // disabled.
        if (socialNetworksAndServicesId == null) {
            socialNetworksPreference.setEnabled(false);
            couponsPreference.setEnabled(false);
        }
    }
}
