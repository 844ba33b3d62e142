/*
 * Adapts the Android AccountManager to the AccountManagerFacade interface, so callers use the
 * facade and never touch the platform class. Each method forwards its arguments to one
 * AccountManager call, or to another method of this class, and returns that call's result
 * unchanged. Several facade methods forward to a platform call with a different name; the comment
 * on each such method names the call it reaches. No AccountManager instance is stored, and the
 * class keeps no state besides the Context it was given.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class AccountManagerWrapper implements AccountManagerFacade {

    /**
     * Context used only to reach the application context, from which every AccountManager is
     * looked up.
     */
    private final Context appContext;

    /**
     * The given context is kept as it is; lookups later go through its getApplicationContext(),
     * not through the context itself.
     */
    public AccountManagerWrapper(Context context) {
        this.appContext = context;
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccountAsync(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        return accountManager().removeAccount(account, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager().addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount2(String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Same result as addAccount: the call goes through addAccount with the same arguments, so
        // both end in AccountManager.addAccount.
        return addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager().updateCredentials(account, authTokenType, options, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken2(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Forwards to updateCredentials, so this call ends in AccountManager.updateCredentials
        // rather than in a token request.
        return updateCredentials(account, authTokenType, options, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager().getAuthToken(account, authTokenType, options, activity, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenWithNotify(Account account, String s, Bundle bundle, boolean b, AccountManagerCallback<Bundle> accountManagerCallback, Handler handler) {
        // Uses the AccountManager.getAuthToken overload whose boolean is notifyAuthFailure. It
        // takes no Activity, so a needed user prompt comes back in the result Bundle instead of
        // being launched.
        return accountManager().getAuthToken(account, s, bundle, b, accountManagerCallback, handler);
    }

    @Override
    public Account[] getAccountsByType2(String accountType) {
        return accountManager().getAccountsByType(accountType);
    }

    @Override
    public Account[] getAccounts2() {
        return accountManager().getAccounts();
    }

    @Override
    public String getUserData2(Account account, String key) {
        // Returns AccountManager.peekAuthToken for the key, which is the cached token of that
        // type, or null, with no network request.
        return accountManager().peekAuthToken(account, key);
    }

    @Override
    public String getUserData(Account account, String key) {
        // Goes through peekAuthToken2, which reads AccountManager.getUserData, so the value comes
        // from the account's user data under key.
        return peekAuthToken2(account, key);
    }

    @Override
    public void setAuthToken2(String authToken, String type) {
        // Calls AccountManager.invalidateAuthToken, with type as the account type and authToken as
        // the token dropped from the cache.
        accountManager().invalidateAuthToken(authToken, type);
    }

    @Override
    public void invalidateAuthToken2(Account account, String password) {
        // Calls AccountManager.setPassword, storing password for the account.
        accountManager().setPassword(account, password);
    }

    @Override
    public String getPassword2(Account account) {
        return accountManager().getPassword(account);
    }

    @Override
    public void clearPassword2(Account account) {
        accountManager().clearPassword(account);
    }

    @Override
    public void clearAccounts() {
        // does nothing
    }

    @Override
    public void setUserData2(Account account, String authToken, String authTokenType) {
        // Calls AccountManager.setAuthToken, caching authToken under authTokenType for the
        // account.
        accountManager().setAuthToken(account, authToken, authTokenType);
    }

    @Override
    public boolean addAccountExplicitly2(Account account, String password, Bundle userdata) {
        return accountManager().addAccountExplicitly(account, password, userdata);
    }

    @Override
    public String peekAuthToken2(Account account, String authTokenType) {
        // Reads AccountManager.getUserData, with authTokenType used as the user-data key. AuthUtil
        // relies on this method to read keys such as "type".
        return accountManager().getUserData(account, authTokenType);
    }

    @Override
    public void setAuthTokenForAccount(Account account, String s, String s1) {
        // Calls AccountManager.setUserData, storing value s1 under key s.
        accountManager().setUserData(account, s, s1);
    }

    /**
     * Looks up a fresh AccountManager on each call through the application context, so no platform
     * object is tied to this wrapper's lifetime.
     */
    private AccountManager accountManager() {
        return AccountManager.get(appContext.getApplicationContext());
    }

}
