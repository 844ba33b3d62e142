/*
 * Deletes one entry from the default shared preferences, looked up through the application
 * context, and leaves the database unchanged.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From49To50", logLevel = Level.D)
public class From49To50 extends MigrationWithContext implements Migration  {
	/**
	 * The constructor is protected, so only this package or a subclass can create the migration.
	 */
	protected From49To50(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
        String pref = "ru.pelraro.preference_scheme_new_mail_api";
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().remove(pref).apply();
	}
}
