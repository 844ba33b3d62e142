/*
 * Adds a has_content flag column to mail_message, fills it through two UPDATE statements, and then
 * sets content to NULL on every row.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "32To33 migration", logLevel = Level.V)
public class From32To33 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		try {
			db.execSQL("ALTER TABLE 'mail_message' add column has_content BOOLEAN;");
			// Both flag updates read the content column, so they must run before content is
			// cleared.
			db.execSQL("UPDATE 'mail_message' SET has_content = 'TRUE' WHERE content <> NULL;");
			db.execSQL("UPDATE 'mail_message' SET has_content = 'FALSE' WHERE content = NULL;");
			db.execSQL("UPDATE 'mail_message' SET content = NULL;");
		} finally{

		}
	}
}
