/*
 * Converts push-filter preferences that were stored as JSON array strings into string sets kept
 * under the same keys. migrate loads every account from the data manager and converts the two
 * folder keys built from each login, then converts four fixed social and coupon keys.
 * stringPrefsToSet reads the old string and stringToSet parses it.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.FoldersPushFilterActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From53To54", logLevel = Level.D)
public class From53To54 extends MigrationWithContext implements Migration {
	public From53To54(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		for (MailboxProfile profile : ((MailApplication) getContext().getApplicationContext()).getDataManager().getAccountsFromDB()) {
			FoldersPushFilterActivity.FolderPrefKeys keys = new FoldersPushFilterActivity.FolderPrefKeys(profile.getLogin());
			stringPrefsToSet(preferences, keys.getKey());
			stringPrefsToSet(preferences, keys.getReservedKey());
		}

		stringPrefsToSet(preferences, "push_filtration_social_set");
		stringPrefsToSet(preferences, "push_filtration_social_set_reserved");
		stringPrefsToSet(preferences, "push_filtration_coupon_set");
		stringPrefsToSet(preferences, "push_filtration_coupon_set_reserved");
	}

	private void stringPrefsToSet(SharedPreferences preferences, String key) {
		String old = preferences.getString(key, "");
		// An absent or empty value is left as it is. Otherwise the key is overwritten with a set,
		// so its stored type changes from string to string set.
		if (!TextUtils.isEmpty(old)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putStringSet(key, stringToSet(old));
			editor.apply();
		}
	}

	/**
	 * Example: the string ["a","b","a"] gives the set {a, b}, because duplicates collapse. Text
	 * that is not a JSON array gives an empty set, and the caller still writes that empty set over
	 * the old value.
	 */
	private Set<String> stringToSet(String old) {
		// pull from old JSON array value to set
		Set<String> set = new HashSet<String>();
		try {
			JSONArray array = new JSONArray(old);
			for (int i = 0; i < array.length(); i++) {
				// toString turns non-string elements into text; the number 5 becomes "5".
				set.add(array.get(i).toString());
			}
		} catch (JSONException ignored) {
		}
		return set;
	}
}
