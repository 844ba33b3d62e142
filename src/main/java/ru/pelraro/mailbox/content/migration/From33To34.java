/*
 * Adds a to_full column to mail_message and deletes every message whose mFolder is 500000 or
 * 500001.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From33To34", logLevel = Level.V)
public class From33To34 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		try {
			// SQLite rejects ADD COLUMN for a column that already exists, so this step can run
			// only once per database.
			db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN to_full VARCHAR;");
			db.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500000;");
			db.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500001;");
		} finally {
		}
	}
}
