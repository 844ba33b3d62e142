/*
 * Makes every system account of type "gmail.google.mail.app" syncable for the authority
 * "gmail.google.mail.app.content" and turns on automatic sync for it; the database is not touched.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class From38To39 extends MigrationWithContext implements Migration {

	public From38To39(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) {
		try {
			final AccountManager accountManager = AccountManager.get(getContext().getApplicationContext());
			final Account[] mailRuAccounts = accountManager.getAccountsByType("gmail.google.mail.app");
			for (Account account : mailRuAccounts) {
				// A positive syncable value marks the account as taking part in sync for this
				// authority, and the next line enables automatic runs.
				ContentResolver.setIsSyncable(account, "gmail.google.mail.app.content", 1);
				ContentResolver.setSyncAutomatically(account, "gmail.google.mail.app.content", true);
			}
		} finally {

		}
	}
}
