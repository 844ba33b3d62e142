/*
 * Adds show_thumbnail to mais_attachments, empties mail_message_content and mais_attachments, then
 * registers every row of the accounts table as a system account. addAccountsToSystem reads name,
 * password, order_number and active_session from each row. addAccountToAccountManager then submits
 * an AccountAuthRequest for that account, stores the session as its auth token and turns on
 * contacts sync.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.mailapp.AccountAuthRequest;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "Migration_35_to_36", logLevel = Level.V)
public class From35To36 extends MigrationWithContext implements Migration {

	public From35To36(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		try {
			db.execSQL("ALTER TABLE 'mais_attachments' ADD COLUMN show_thumbnail BOOLEAN;");
			db.execSQL("DELETE FROM 'mail_message_content';");
			db.execSQL("DELETE FROM 'mais_attachments';");

			// Runs after the table changes, so if any statement above throws, no system account is
			// registered.
			addAccountsToSystem(db, getContext());
		} finally {

		}
	}

	private void addAccountsToSystem(SQLiteDatabase db, Context context) {
		Cursor cursor = null;
		try {
			cursor = db.query("accounts", null, null, null, null, null, "_id");
			if (cursor.moveToFirst()) {
				do {
					String accountName = cursor.getString(cursor.getColumnIndex("_id"));
					String password = cursor.getString(cursor.getColumnIndex("password"));
					int order_number = cursor.getInt(cursor.getColumnIndex("order_number"));
					String authToken = cursor.getString(cursor.getColumnIndex("active_session"));

					addAccountToAccountManager(context, accountName, password, order_number, authToken);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	void addAccountToAccountManager(Context context, String accountName, String password, int order_number, String authToken) {
		AccountManagerFacade accountManagerFacade = Authenticator.getAccountManagerFacade(context.getApplicationContext());

		// From36To37 and From38To39 look accounts up by this same type string, so it must stay in
		// step with them.
		Account account = new Account(accountName, "gmail.google.mail.app");

		AccountAuthRequest request = new AccountAuthRequest(accountManagerFacade, account, password);
		request.addParam("order_number", String.valueOf(order_number));
		request.submit();

		// The token type "ru.pelraro" is the one From36To37 writes under later.
		accountManagerFacade.setAuthTokenForAccount(account, "ru.pelraro", authToken);

		ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
		Bundle bundle = new Bundle();
		// The cast below needs the migration's own context to be the MailApplication instance; any
		// other context makes it throw ClassCastException.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		((MailApplication) getContext()).getDataManager().requestSync(account, "com.android.contacts", bundle);
	}
}
