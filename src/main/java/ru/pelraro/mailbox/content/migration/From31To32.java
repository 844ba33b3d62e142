/*
 * Copies user settings from one key to another in the default SharedPreferences. The constructor
 * fills a list of PrefConverter objects, and migrate runs each one against the migration's context
 * in list order, without touching the database. Each converter acts only when its source key
 * exists, writes with apply, and leaves the source key in place. Some converters also reshape the
 * value, for example turning a byte count into megabytes or splitting a time range across two
 * keys.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Переносит значения настроек со старых ключей на новые.
 */
@LogConfig(logTag = "Migration_31_to_32", logLevel = Level.V)
public class From31To32 extends MigrationWithContext implements Migration {

	private static final String KEY_PREF_PUSH_PRIVACY_SENDER = "push_privacy_sender";
	private static final String KEY_PREF_PUSH_PRIVACY_SUBJECT = "push_privacy_subject";

	/**
	 * List order matters where two converters write the same key, because the later write wins.
	 */
	private final List<PrefConverter> mPrefsConterters = new ArrayList<PrefConverter>();

	public From31To32(Context context) {
		super(context);

		// Constructor arguments are (newKey, oldKey), so this reads "preference_screen_rotation"
		// and writes "screen_rotation"; every entry below follows the same order.
		mPrefsConterters.add(new BooleanToBooleanConverter("screen_rotation", "preference_screen_rotation"));
		mPrefsConterters.add(new StringToStringConverter("subscript", "preference_mail_subscript"));
		mPrefsConterters.add(new PrefConverter("storage_size", "preference_cache_size") {
			@Override
			void convert(Context context) {
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (defaultSharedPreferences.contains(mOldKey)) {
					// The stored int is a byte count that becomes whole megabytes by integer
					// division: 52428800 becomes "50" and 1572864 becomes "1". The result is saved
					// as a String.
					int cache_size = defaultSharedPreferences.getInt(mOldKey, 25);
					defaultSharedPreferences.edit().putString(mNewKey, "" + (cache_size / 1024 / 1024)).apply();
				}
			}
		});

		mPrefsConterters.add(new BooleanToBooleanConverter("push_filtration_social", "preference_push_disale_soc_network"));
		mPrefsConterters.add(new BooleanToBooleanConverter("push_vibration", "preference_push_vibration"));
		mPrefsConterters.add(new PrefConverter("push_sound", "preference_push_sound_uri") {
			@Override
			void convert(Context context) {
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (defaultSharedPreferences.contains(mOldKey)) {
					String sound = defaultSharedPreferences.getString(mOldKey, "");
					defaultSharedPreferences.edit().putString(mNewKey, sound).apply();
				}
			}
		});
		mPrefsConterters.add(new BooleanToBooleanConverter("push_privacy_subject", "preference_push_private_subject_of_letter"));
		mPrefsConterters.add(new BooleanToBooleanConverter("push_privacy_sender", "preference_push_private_hide_sender"));

		mPrefsConterters.add(new BooleanToBooleanConverter("push", "preference_push"));

		mPrefsConterters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));

		mPrefsConterters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));

		mPrefsConterters.add(new PrefConverter("push_border_from", "preference_push_time") {
			@Override
			void convert(Context context) {
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (defaultSharedPreferences.contains(mOldKey)) {
					String value = defaultSharedPreferences.getString(mOldKey, "");
					// A value with no dash is ignored, and nothing is written to either key.
					if (value.contains("-")) {
						// Splits at the first dash, so "08:00-22:00" gives "08:00" for
						// push_border_from and "22:00" for push_border_to.
						String timeFrom = getFrom(value);
						String timeTo = getTo(value);
						defaultSharedPreferences.edit().putString(mNewKey, timeFrom)
								.putString("push_border_to", timeTo)
								.apply();
					}
				}
			}

			private String getTo(String value) {
				return value.substring(value.indexOf("-") + 1);
			}

			private String getFrom(String value) {
				return value.substring(0, value.indexOf("-"));
			}
		});

	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		for (PrefConverter mPrefsConterter : mPrefsConterters) {
			mPrefsConterter.convert(getContext());
		}
	}

	/**
	 * One key move: mOldKey is the key read, mNewKey the key written, and each subclass decides
	 * how to read and convert the value.
	 */
	abstract static class PrefConverter {
		final String mOldKey;
		final String mNewKey;

		/**
		 * The new key comes first, and every caller must pass the arguments in that order.
		 */
		public PrefConverter(String newKey, String oldKey) {
			mOldKey = oldKey;
			mNewKey = newKey;
		}

		abstract void convert(Context context);

	}

	private final static class BooleanToBooleanConverter extends PrefConverter {

		public BooleanToBooleanConverter(String newKey, String oldKey) {
			super(newKey, oldKey);
		}

		@Override
		void convert(Context context) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (defaultSharedPreferences.contains(mOldKey)) {
				// The default false never applies because contains was checked first; a value of
				// another type under the key makes getBoolean throw ClassCastException.
				boolean screen_rotation = defaultSharedPreferences.getBoolean(mOldKey, false);
				defaultSharedPreferences.edit().putBoolean(mNewKey, screen_rotation).apply();
			}
		}
	}

	private final static class StringToStringConverter extends PrefConverter {

		public StringToStringConverter(String newKey, String oldKey) {
			super(newKey, oldKey);
		}

		@Override
		void convert(Context context) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (defaultSharedPreferences.contains(mOldKey)) {
				String subscript = defaultSharedPreferences.getString(mOldKey, "");
				defaultSharedPreferences.edit().putString(mNewKey, subscript).apply();
			}
		}
	}
}
