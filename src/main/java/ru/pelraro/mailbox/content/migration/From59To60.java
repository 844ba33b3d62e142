/*
 * Remaps stored mail priorities to MailPriority values with three updates on mail_message. Raw 1
 * becomes HIGH, raw 5 becomes LOW, and every other non-null value becomes NORMAL. The NORMAL pass
 * runs first and excludes 1 and 5, so the two later passes see only rows that still hold those raw
 * values.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From58To59", logLevel = Level.D)
public class From59To60 extends MigrationWithContext implements Migration {
	protected From59To60(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		final String interfring = String.valueOf(1);
		final String low = String.valueOf(5);

		ContentValues contentValues = new ContentValues();
		contentValues.put("priority", String.valueOf(MailPriority.NORMAL));
		// A row whose priority is NULL fails both != tests, because comparisons with NULL are
		// never true, so it keeps NULL through all three updates.
		db.update("mail_message", contentValues,
				"priority != ? AND priority != ?", new String[]{interfring, low});

		ContentValues contentValuesToHigh = new ContentValues();
		contentValuesToHigh.put("priority", String.valueOf(MailPriority.HIGH));
		db.update("mail_message", contentValuesToHigh,
				"priority = ? ", new String[]{String.valueOf(interfring)});

		ContentValues contentValuesLow = new ContentValues();
		contentValuesLow.put("priority", String.valueOf(MailPriority.LOW));
		// Example: a row holding "5" skips the first pass, does not match "1" in the second, and
		// is set to LOW here.
		db.update("mail_message", contentValuesLow,
				"priority = ? ", new String[]{low});
	}

	private void log(SQLiteDatabase db){
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("Select * From 'mail_message'", null);
			if(cursor.moveToFirst()){
				do{
					cursor.getInt(cursor.getColumnIndex("id"));
					cursor.getString(cursor.getColumnIndex("_id"));
					cursor.getString(cursor.getColumnIndex("priority"));
				}while (cursor.moveToNext());
			}
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}
}
