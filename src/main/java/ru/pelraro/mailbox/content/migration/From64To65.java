/*
 * Rebuilds mais_attachments so each row carries an account and each pair of account and _id is
 * unique. It creates mais_attachments_new and copies the old rows into it. It fills account by
 * joining to mail_message_content for each system account of one type. It deletes message content
 * and attachments whose account stayed NULL. Finally it drops the old table and renames the new
 * one into its place.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From63To64", logLevel = Level.D)
public class From64To65 extends MigrationWithContext implements Migration {
	protected From64To65(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		// id becomes the new auto-incremented key while the old _id is kept as text.
		// UNIQUE(account,_id) accepts many rows with a NULL account, because SQLite treats NULLs
		// as distinct. That is why the copy can run before account is filled.
		final String newAttachTable = "CREATE TABLE IF NOT EXISTS mais_attachments_new" +
				" (id INTEGER PRIMARY KEY AUTOINCREMENT " +
				", _id VARCHAR" +
				" , account VARCHAR" +
				" , name VARCHAR" +
				" , show_name VARCHAR" +
				" , size VARCHAR" +
				" , url_name VARCHAR" +
				" , content_type VARCHAR" +
				" , host VARCHAR" +
				" , show_thumbnail BOOLEAN" +
				" , mMessageContent_id INTEGER" +
				" , UNIQUE (account,_id)" +
				" ) ";
		db.execSQL(newAttachTable);
		insertDataToAttachmentsNew(db);
		removeEmptyAccountData(db);
		// The old table is dropped only after the copy and cleanup have run; the rename then gives
		// the new table its name.
		db.execSQL("DROP TABLE mais_attachments;");
		db.execSQL("ALTER TABLE mais_attachments_new RENAME TO mais_attachments;");
	}

	private void insertDataToAttachmentsNew(SQLiteDatabase db) {
		final String insertToNewQuery = "INSERT INTO mais_attachments_new (" +
				"_id, name, show_name, size, url_name, content_type, host, show_thumbnail, mMessageContent_id" +
				") SELECT " +
				"_id, name, show_name, size, url_name, content_type, host, show_thumbnail, mMessageContent_id" +
				" FROM mais_attachments;";
		db.execSQL(insertToNewQuery);
		// Example: an attachment whose mMessageContent_id points at a content row belonging to
		// account A gets account A when the loop reaches A.
		final String updateNewQuery = "UPDATE mais_attachments_new SET account =? WHERE " +
				"_id IN (SELECT a._id FROM mais_attachments_new a JOIN " +
				"mail_message_content m ON a.mMessageContent_id = m.id AND m.account =?);";
		for (Account account : AccountManager.get(getContext().getApplicationContext()).getAccountsByType("gmail.google.mail.app")) {
			db.execSQL(updateNewQuery, new String[]{account.name, account.name});
		}
	}

	private void removeEmptyAccountData(SQLiteDatabase db) {
		// Message content is deleted before the attachments, because this join needs the
		// NULL-account attachment rows to find which content rows to remove.
		final String deleteMessageContent = "DELETE FROM mail_message_content" +
				" WHERE id IN (SELECT m.id FROM mail_message_content m JOIN " +
				"mais_attachments_new a ON a.mMessageContent_id = m.id AND a.account IS NULL);";
		db.execSQL(deleteMessageContent);
		final String deleteAttach = "DELETE FROM mais_attachments_new WHERE account IS NULL;";
		db.execSQL(deleteAttach);
	}
}
