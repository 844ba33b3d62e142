/*
 * Creates the notification table only if it does not already exist, so running this on a database
 * that already has the table leaves its schema untouched.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From48To49", logLevel = Level.D)
public class From48To49 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		// The UNIQUE pair lets one message_id appear once per profile_id; inserting the same pair
		// a second time fails under the default conflict handling.
		db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`subject` VARCHAR , `snippet` VARCHAR , `sender` VARCHAR , `message_id` VARCHAR , `time` BIGINT , `folder_id` BIGINT , `has_attachments` SMALLINT , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `counter` INTEGER , `counter_account` INTEGER , `important` SMALLINT , `profile_id` VARCHAR , UNIQUE (`message_id`,`profile_id`) )");
	}

}
