/*
 * Gives each account a transport-type list whose entries and values are the TransportType constant
 * names. The list is not persisted; its key is the account login, and a change replaces the stored
 * account with one switched to the chosen transport through the common data manager.
 */
package ru.pelraro.fragments.settings;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MailboxProfile.TransportType;

public class TransportPreferenceActivity extends BaseAccountPreferenceActivity implements
        android.preference.Preference.OnPreferenceChangeListener {

	@Override
	protected String getAccountTitle() {
		return getString(R.string.transport);
	}

	@Override
	protected void addAccountPreference(final PreferenceScreen rootPreference, final MailboxProfile profile, final int accountNumber) {
		PreferenceCategory preferenceCategory = new PreferenceCategory(this);
        // Only the first account's category drops the top of its layout.
        if (accountNumber == 0) {
            preferenceCategory.setLayoutResource(R.layout.pref_category_without_top);
        }
        preferenceCategory.setTitle(profile.getLogin());
        rootPreference.addPreference(preferenceCategory);

		ListPreference listPreferences = new ListPreference(this);
		CharSequence[] transports = buildTransportNames();
		// Not stored in shared preferences, so the shown value comes from the profile each time
		// the screen is built.
		listPreferences.setPersistent(false);
		listPreferences.setEntries(transports);
		listPreferences.setEntryValues(transports);
		listPreferences.setValue(profile.getTransportType().name());
		listPreferences.setOnPreferenceChangeListener(this);

		listPreferences.setTitle(getString(R.string.transport_type));
		listPreferences.setDialogTitle(R.string.transport_type);
		// Using the login as key lets onPreferenceChange find the account to update.
		listPreferences.setKey(profile.getLogin());
		listPreferences.setSummary(profile.getTransportType().name());
		preferenceCategory.addPreference(listPreferences);
	}
	
	private CharSequence[] buildTransportNames() {
		TransportType[] values = TransportType.values();
		CharSequence[] result = new CharSequence[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].name();
		}
		return result;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// valueOf succeeds because the entry values are exactly the constant names.
		TransportType type = TransportType.valueOf(newValue.toString());
        getCommonDataManager().setAccount(getCommonDataManager().getAccount(preference.getKey()).switchTransport(type));
		// Returning true lets the list take the new value.
		return true;
	}
}
