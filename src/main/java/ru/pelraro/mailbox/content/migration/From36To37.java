/*
 * Copies each accounts row's order_number and active_session onto the matching system account of
 * type "gmail.google.mail.app". updateAccounts reads the rows ordered by _id and calls updateOrder
 * for each. updateOrder scans every account of that type and updates those whose name equals the
 * row's _id.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From36To37", logLevel = Level.V)
public class From36To37 extends MigrationWithContext implements Migration {

	public From36To37(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		try {
			updateAccounts(db, getContext());
		} finally {
		}
	}

	private void updateAccounts(SQLiteDatabase db, Context context) {
		Cursor cursor = null;
		try {
			cursor = db.query("accounts", null, null, null, null, null, "_id");
			if (cursor.moveToFirst()) {
				do {
					String accountName = cursor.getString(cursor.getColumnIndex("_id"));
					String password = cursor.getString(cursor.getColumnIndex("password"));
					int order_number = cursor.getInt(cursor.getColumnIndex("order_number"));
					String authToken = cursor.getString(cursor.getColumnIndex("active_session"));

					updateOrder(context, accountName, password, order_number, authToken);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	static void updateOrder(final Context context, final String accountName, String password, int order_number, String authToken) {
		final AccountManager accountManager = AccountManager.get(context.getApplicationContext());
		Account[] accounts = accountManager.getAccountsByType("gmail.google.mail.app");
		for (Account account : accounts) {
			// A row with no system account of the same name changes nothing, and each same-named
			// account is updated.
			if (account.name.equals(accountName)) {
				// order_number is stored as text, so 2 becomes "2", under the user-data key
				// From35To36 used when registering.
				accountManager.setUserData(account, "order_number", String.valueOf(order_number));
				accountManager.setAuthToken(account, "ru.pelraro", authToken);
			}
		}
	}
}
