/*
 * Adds a nullable SMALLINT order_index column to the filters table, so existing rows hold NULL
 * there until other code writes a value.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From44To45", logLevel = Level.V)
public class From44To45 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		db.execSQL("ALTER TABLE 'filters_table' add column order_index SMALLINT;");
	}
}
