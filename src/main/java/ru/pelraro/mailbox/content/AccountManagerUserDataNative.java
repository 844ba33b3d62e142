package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The user data of the system account manager.
 */
public class AccountManagerUserDataNative implements AccountManagerUserData {

    private final Context mContext;

    public AccountManagerUserDataNative(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String getUserData(Account account, String key) {
        return AccountManager.get(mContext).getUserData(account, key);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        AccountManager.get(mContext).setUserData(account, key, value);
    }
}
