/*
 * Copies signatures, trims stored mail and rebuilds mail_message_content in one pass. migrate
 * first copies a customised global signature to each account. It then keeps at most the 60 newest
 * messages per account and folder, and deletes content and attachment rows whose id no longer
 * appears in mail_message. Last, it adds the snippet column and recreates mail_message_content by
 * copying, dropping and renaming. Trimming must come before the content cleanup, because
 * getAllMessageIds reads only the messages left after trimming.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.LoginPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From41To43", logLevel = Level.V)
public class From41To43 extends MigrationWithContext implements Migration {

	public From41To43(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {

		//ищем подпись в общих настрйках и добавляем для каждого аккаунта
		String defaultSubscript = getContext().getString(R.string.default_subscript, getContext().getString(R.string.default_subscript_app_name));
		String subscript = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("subscript", defaultSubscript);
		// Only a signature that differs from the resource default is copied; an unset key yields
		// the default and is skipped.
		if (!subscript.equals(defaultSubscript)) {
			setSubscriptForAllAccounts(subscript, getContext());
		}

		//Оставляем в каждой папке каждого аккаунта только 60 последних сообщений
		List<String> allAccounts = getAllAccounts(db);
		// Walks accounts, then each account's folders, and issues one DELETE per folder.
		truncateMessagesHeaders(allAccounts, db);

		//Удаляем тексты и вложения писем, которых больше нет в mail_message
		truncateMessagesContent(db);

		//добавляем поле для снипета
		db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");

		// Runs last and touches only mail_message_content, whose rows were already trimmed above.
		alterTableMessageContent(db);
	}

	private void alterTableMessageContent(SQLiteDatabase db) {

		//пересоздаём mail_message_content с новой схемой, перенося данные
		String sql = "CREATE TABLE IF NOT EXISTS `mail_message_content_new` " +
				"(`to_list` VARCHAR , `copy` VARCHAR , `to` VARCHAR , " +
				"`from` VARCHAR , `from_full` VARCHAR , `subject_re` VARCHAR , " +
				"`subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , " +
				"`let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , " +
				"`next_id` VARCHAR , `prev_id` VARCHAR , " +
				"`quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , " +
				"`resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , " +
				"`reply_all_to` VARCHAR , `date_full` BIGINT , `is_replied` SMALLINT , " +
				"`is_forwarded` SMALLINT , `is_flagged` SMALLINT , `is_unreaded` SMALLINT , " +
				"`id` INTEGER , `hasHtml` INTEGER , " +
				"PRIMARY KEY (`id`) );";
		db.execSQL(sql);

		// Copies each column into the column of the same name. Since id is the INTEGER PRIMARY KEY
		// of the new table, two source rows with the same id make this INSERT throw.
		sql = "INSERT INTO mail_message_content_new (to_list, copy, 'to', 'from', from_full, subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml) SELECT to_list, copy, `to`, `from`, from_full, subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml FROM mail_message_content;";
		db.execSQL(sql);

		// The drop and rename run only if the copy succeeded, because each execSQL throws on error
		// and stops the sequence.
		sql = "DROP TABLE mail_message_content;";
		db.execSQL(sql);

		sql = "ALTER TABLE mail_message_content_new RENAME TO mail_message_content;";
		db.execSQL(sql);

	}

	private void truncateMessagesContent(SQLiteDatabase db) {

		StringBuilder builder = new StringBuilder();

		List<String> allMessages = getAllMessageIds(db);

		// If no messages remain, both deletes are skipped and every content and attachment row
		// stays.
		if (allMessages.size() > 0) {
			// Builds an unquoted comma list such as "3,7,12", which is placed into both NOT IN
			// clauses.
			builder.append(allMessages.get(0));

			for (int i = 1; i < allMessages.size(); i++) {
				builder.append(",").append(allMessages.get(i));
			}
			db.execSQL("DELETE FROM mail_message_content WHERE id NOT IN ( " + builder.toString() + ");");
			// Attachments are matched by mMessageContent_id against the same message id list used
			// for content.
			db.execSQL("DELETE FROM mais_attachments WHERE mMessageContent_id NOT IN ( " + builder.toString() + ");");
		}
	}

	private List<String> getAllMessageIds(SQLiteDatabase db) {
		List<String> allMessageIds = new ArrayList<>();

		Cursor cursor = null;
		try {
			cursor = db.query("mail_message", null, null,
					null, null, null, "id");
			if (cursor.moveToFirst()) {
				do {
					allMessageIds.add(cursor.getString(cursor.getColumnIndex("id")));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return allMessageIds;
	}

	private void truncateMessagesHeaders(List<String> allAccounts, SQLiteDatabase db) {
		for (String account : allAccounts) {
			List<Long> allFolders = getAllFolders(account, db);
			for (Long folderId : allFolders) {
				truncateFolder(account, folderId, db);
			}
		}
	}

	private void truncateFolder(String account, long folderId, SQLiteDatabase db) {
		// The account name is bound twice through the argument array, while folderId is placed in
		// the text as a number. The subquery keeps the 60 highest _id values, so a folder of 100
		// messages loses its 40 lowest _id rows and one of 60 or fewer loses none.
		db.execSQL("DELETE FROM mail_message WHERE "
				+ "account = ?"
				+ " AND mFolder = " + folderId
				+ " AND _id" +
				" NOT IN ( SELECT _id" +
				" FROM mail_message WHERE account = ?" +
				" AND mFolder = " + folderId +
				" ORDER BY _id DESC LIMIT 60 );", new Object[]{account, account});
	}

	/**
	 * Returns the _id of every folder row belonging to the account, in ascending order.
	 */
	private List<Long> getAllFolders(String account, SQLiteDatabase db) {
		List<Long> allFolder = new ArrayList<>();
		Cursor cursor = null;
		try {
			String table = "folder";
			String[] columns = new String[]{"_id"};
			String selection = "account = ?";
			String[] selectionArgs = new String[]{account};
			String orderBy = "_id";
			cursor = db.query(table, columns, selection, selectionArgs, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					allFolder.add(cursor.getLong(cursor.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return allFolder;
	}

	/**
	 * Returns each accounts _id in ascending order; these names are the account values matched in
	 * the folder and mail_message queries.
	 */
	private List<String> getAllAccounts(SQLiteDatabase db) {
		List<String> accounts = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = db.query("accounts", null, null, null, null, null, "_id");
			if (cursor.moveToFirst()) {
				do {
					String accountName = cursor.getString(cursor.getColumnIndex("_id"));
					accounts.add(accountName);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return accounts;
	}

	// сохраняем подпись в настройках каждого аккаунта
	private void setSubscriptForAllAccounts(String subscript, Context context) {
		MailApplication application = (MailApplication) context.getApplicationContext();
		// Profiles come from the application's data manager, not from the db passed to migrate.
		List<MailboxProfile> accounts = application.getDataManager().getAccountsFromDB();
		for (MailboxProfile profile : accounts) {
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
					.putString(LoginPreference.getSubscriptKey(profile.getLogin()), subscript)
					.apply();
		}
	}

}
