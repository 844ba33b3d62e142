package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The app's access to the system AccountManager for its accounts. Implementations may cache
 * accounts and user data and serialize adding and removing; {@link AccountManagerWrapper} goes
 * straight to the platform. Several names differ from the AccountManager operation they run:
 * see AccountManagerWrapper.
 */
public interface AccountManagerFacade {

    AccountManagerFuture<Boolean> removeAccountAsync(Account account, AccountManagerCallback<Boolean> callback, Handler handler);

    AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> addAccount2(String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> getAuthToken2(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> getAuthTokenWithNotify(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler);

    Account[] getAccountsByType2(String accountType);

    Account[] getAccounts2();

    String getUserData2(Account account, String key);

    /**
     * The user data the account holds under the key.
     */
    String getUserData(Account account, String key);

    void setAuthToken2(String authToken, String type);

    void invalidateAuthToken2(Account account, String password);

    String getPassword2(Account account);

    void clearPassword2(Account account);

    void clearAccounts();

    void setUserData2(Account account, String authToken, String authTokenType);

    boolean addAccountExplicitly2(Account account, String password, Bundle userdata);

    String peekAuthToken2(Account account, String authTokenType);

    void setAuthTokenForAccount(Account account, String key, String value);
}
