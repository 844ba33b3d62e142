/*
 * Sets the google_archive preference to false and adds a last_message_id column to folder. It then
 * looks up, for every folder of every account, the largest mail_message _id and issues an UPDATE
 * on folder with it. UpdateLastMessageID holds the database handle. For each login it runs
 * getAllFoldersId, then getMaxMessageId and updateFolderMaxMessageId for each folder, in that
 * order. The ALTER must run before the loop, because the updates write the new column.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From58To59", logLevel = Level.D)
public class From58To59 extends MigrationWithContext implements Migration {
	protected From58To59(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("google_archive", false).apply();
		db.execSQL("ALTER TABLE 'folder' add column 'last_message_id' VARCHAR;");
		DataManager dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
		UpdateLastMessageID lastMessageID = new UpdateLastMessageID(db);
		for (MailboxProfile profile : dataManager.getAccountsFromDB()) {
			lastMessageID.update(profile.getLogin());
		}
	}

	private static class UpdateLastMessageID {
		private final SQLiteDatabase database;

		private UpdateLastMessageID(SQLiteDatabase database) {
			this.database = database;
		}

		public void update(String account) {
			for (Long entry : getAllFoldersId(account)) {
				String maxMessageId = getMaxMessageId(entry, account);
				updateFolderMaxMessageId(entry, account, maxMessageId);
			}
		}

		private void updateFolderMaxMessageId(Long key, String account, String maxMessageId) {
			// A null maximum, from a folder with no matching messages, issues no UPDATE at all.
			if (maxMessageId != null) {
				database.execSQL("UPDATE 'folder' SET 'last_message_id' = ? WHERE 'mFolder' = ? AND 'account' = ? ;",
						new Object[]{maxMessageId, key, account});
			}
		}

		private String getMaxMessageId(Long key, String account) {
			Cursor messageCursor = null;
			try {
				// The aggregate query returns a single row, and its only column is read as a
				// string. That value is null when no message matched.
				messageCursor = database.query("mail_message", new String[]{"MAX('_id')"},
						"'mFolder' = ?", new String[]{String.valueOf(key)}, null, null, null);
				if (messageCursor.moveToFirst()) {
					return messageCursor.getString(0);
				}
			} finally {
				if (messageCursor != null) {
					messageCursor.close();
				}
			}
			return null;
		}

		private ArrayList<Long> getAllFoldersId(String account) {
			Cursor folderCursor = null;
			// The list is empty when the account has no folders, which makes update a no-op for
			// that account.
			ArrayList<Long> listFolderId = new ArrayList<Long>();
			try {
				folderCursor = database.query("folder",
						new String[]{"_id"}, "account=?", new String[]{account}, null, null, null);
				if (folderCursor.moveToFirst()) {
					do {
						listFolderId.add(folderCursor.getLong(folderCursor.getColumnIndex("_id")));
					} while (folderCursor.moveToNext());
				}
			} finally {
				if (folderCursor != null) {
					folderCursor.close();
				}
			}
			return listFolderId;
		}
	}
}
