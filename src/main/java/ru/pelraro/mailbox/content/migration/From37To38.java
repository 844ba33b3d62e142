/*
 * Adds a type column to accounts and sets it to 'DEFAULT' on every existing row, so no existing
 * account keeps a NULL type.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From37To38", logLevel = Level.D)
public class From37To38 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		try {
			db.execSQL("ALTER TABLE 'accounts' add column type VARCHAR;");
			db.execSQL("UPDATE 'accounts' SET type = 'DEFAULT';");
		} finally {
		}
	}
}
