/*
 * Reconciles each account's type between the accounts table and the user data held by
 * AccountManager. migrate walks every accounts row. updateType compares the row's type with the
 * user data stored under "type" for an Account of the same name and type. It then writes whichever
 * side is missing or differs, and leaves both alone when they hold the same non-empty value.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From55To56", logLevel = Level.D)
public class From55To56 extends MigrationWithContext implements Migration {

    private AccountManager mAccountManager;

    protected From55To56(Context context) {
        super(context);
        mAccountManager = AccountManager.get(context.getApplicationContext());
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                updateType(db, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateType(SQLiteDatabase db, final Cursor account) {
        String accountName = account.getString(account.getColumnIndex("_id"));
        String type = account.getString(account.getColumnIndex("type"));
        Account mailAccount = new Account(accountName, "gmail.google.mail.app");
        String mailUserDataType = mAccountManager.getUserData(mailAccount, "type");
        ContentValues values = new ContentValues();
        // && binds tighter than ||, so this branch runs when the table type is empty and the user
        // data is set, or when the user data is non-null and differs from the table. The user data
        // wins. Example: table "x" and user data "y" set the row to "y".
        if (TextUtils.isEmpty(type) && !TextUtils.isEmpty(mailUserDataType) || (mailUserDataType != null && !mailUserDataType.equals(type))) {
            values.put("type", mailUserDataType);
            db.update("accounts", values, "_id=?", new String[]{accountName});
        } else if (!TextUtils.isEmpty(type) && TextUtils.isEmpty(mailUserDataType)) {
            mAccountManager.setUserData(mailAccount, "type", type);
        } else if (TextUtils.isEmpty(type) && TextUtils.isEmpty(mailUserDataType)) {
            String userDataType = Authenticator.Type.DEFAULT.toString();
            values.put("type", userDataType);
            db.update("accounts", values, "_id=?", new String[]{accountName});
            mAccountManager.setUserData(mailAccount, "type", userDataType);
        }
    }
}
