package ru.pelraro.mailbox.content;

import android.accounts.Account;

/**
 * The user data the account manager stores for an account, key by key.
 */
public interface AccountManagerUserData {

    String getUserData(Account account, String key);

    void setUserData(Account account, String key, String value);
}
