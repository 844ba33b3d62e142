/*
 * Sets tutorial_edit_menu_key to true in the default SharedPreferences, without touching the
 * database.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From40To41", logLevel = Level.V)
public class From40To41 extends MigrationWithContext implements Migration {

	private static final String TUTORIAL_EDIT_MENU_KEY = "tutorial_edit_menu_key";

	public From40To41(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		try {
			// apply updates the in-memory value at once, but the write to disk may finish after
			// migrate returns.
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(TUTORIAL_EDIT_MENU_KEY, true).apply();
		} finally {
		}
	}
}
