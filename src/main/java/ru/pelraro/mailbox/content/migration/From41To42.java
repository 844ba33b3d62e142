/*
 * Copies a customised global signature into each account's own signature key, then adds a snippet
 * column to mail_message and deletes all its rows. migrate compares the global "subscript" value
 * with a default text built from string resources. setSubscriptForAllAccounts runs only when the
 * two differ. The preference step runs outside the try block, before any SQL.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.LoginPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From41To42", logLevel = Level.V)
public class From41To42 extends MigrationWithContext implements Migration {

	public From41To42(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {

		//ищем подпись в общих настрйках и добавляем для каждого аккаунта
		String defaultSubscript = getContext().getString(R.string.default_subscript, getContext().getString(R.string.default_subscript_app_name));
		String subscript = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("subscript", defaultSubscript);
		// An unset key returns the default text, so a user who never changed the signature gets no
		// per-account copies.
		if (!subscript.equals(defaultSubscript)) {
			setSubscriptForAllAccounts(subscript, getContext());
		}


		try {
			//добавляем в базу данных поле для продпросмотра
			db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
			//удаляем все хедера сообщений
			db.execSQL("DELETE FROM 'mail_message';");
		} finally {

		}
	}

	// сохраняем подпись в настройках каждого аккаунта
	private void setSubscriptForAllAccounts(String subscript, Context context) {
		MailApplication application = (MailApplication) context.getApplicationContext();
		List<MailboxProfile> accounts = application.getDataManager().getAccountsFromDB();
		for (MailboxProfile profile : accounts) {
			// Each profile's key comes from LoginPreference.getSubscriptKey applied to its login,
			// with one apply per account.
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
					.putString(LoginPreference.getSubscriptKey(profile.getLogin()), subscript)
					.apply();
		}
	}
}
