/*
 * Wraps the platform AccountManager with two caches guarded by one lock: accounts grouped by type,
 * and user data. Account lookups are served from the cache and, when it holds nothing, query the
 * platform and store the result. Removing an account clears both caches and marks the account. Its
 * completion callback then resets the cache and refetches every account before the caller's
 * callback runs. The remaining operations go straight to the platform AccountManager on each call.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailbox.content.AccountManagerUserDataCache;
import ru.pelraro.mailbox.content.AccountManagerUserDataNative;

public class CachingAccountManager extends AccountManagerWrapper {

    private final Context context;
    /**
     * Single monitor for accountsByType and userDataCache. Java monitors are reentrant, so the
     * cache helpers can call each other while already holding it.
     */
    private final Object lock = new Object();
    /**
     * Maps each account type to the set of accounts seen for it; the set drops duplicates when the
     * same account is cached twice.
     */
    private final Map<String, Set<Account>> accountsByType;
    private final AccountManagerUserDataCache userDataCache;

    protected CachingAccountManager(Context context) {
        super(context);
        this.context = context;
        this.userDataCache = new AccountManagerUserDataCache(new AccountManagerUserDataNative(context));
        this.accountsByType = new HashMap<String, Set<Account>>();
    }

    AccountManager accountManager() {
        return AccountManager.get(context.getApplicationContext());
    }

    @Override
    @Deprecated
    public AccountManagerFuture<Boolean> removeAccountAsync(Account account,
                                                            final AccountManagerCallback<Boolean> callback, Handler handler) {
        // The cache is emptied before the platform removal starts, so reads made during the
        // removal query the platform again.
        clearCache();
        accountManager().setUserData(account, "mark_to_remove", "remove_it");
        // The caller's callback is wrapped so the cache is rebuilt after the removal finishes and
        // before the caller sees the result.
        return super.removeAccountAsync(account, new RefreshingCallback<Boolean>(callback, this), handler);
    }

    @Override
    public boolean addAccountExplicitly2(Account account, String password, Bundle userData) {
        boolean added = accountManager().addAccountExplicitly(account, password, userData);
        // The account is added only to a non-empty cache. With an empty map the next read fetches
        // every account anyway. Caching this one alone would make getAccounts2 see a non-empty
        // cache and return just this account.
        if (added && !accountsByType.isEmpty()) {
            cacheAccount(account);
        }
        return added;
    }

    @Override
    public void clearAccounts() {
        // Clears the cache and then immediately refills it from the platform.
        resetCache();
    }

    @Override
    public Account[] getAccountsByType2(String type) {
        Account[] accounts = getCachedAccountsByType(type);
        // An empty array means either nothing is cached for this type or the type has no accounts.
        // Both cases query the platform, so a type with zero accounts is looked up on every call.
        if (accounts.length == 0) {
            accounts = accountManager().getAccountsByType(type);
            cacheAccountsByType(accounts, type);
        }
        return accounts;
    }

    @Override
    public Account[] getAccounts2() {
        Account[] accounts = getAllCachedAccounts();
        // The same rule applies across all types: an empty union triggers a full platform fetch,
        // and its result seeds the per-type sets.
        if (accounts.length == 0) {
            accounts = accountManager().getAccounts();
            cacheAccounts(accounts);
        }
        return accounts;
    }

    @Override
    public String getUserData2(Account account, String authTokenType) {
        return accountManager().peekAuthToken(account, authTokenType);
    }

    @Override
    public void setAuthToken2(String accountType, String authToken) {
        accountManager().invalidateAuthToken(accountType, authToken);
    }

    @Override
    public void invalidateAuthToken2(Account account, String authToken) {
        accountManager().setPassword(account, authToken);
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
    public void setUserData2(Account account, String key, String value) {
        accountManager().setAuthToken(account, key, value);
    }

    @Override
    public String peekAuthToken2(Account account, String key) {
        synchronized (lock) {
            return userDataCache.getUserData(account, key);
        }
    }

    @Override
    public void setAuthTokenForAccount(Account account, String key, String value) {
        synchronized (lock) {
            userDataCache.setUserData(account, key, value);
        }
    }

    protected Account[] getCachedAccountsByType(String type) {
        synchronized (lock) {
            Set<Account> cachedAccounts = accountsByType.get(type);
            if (cachedAccounts != null) {
                // Returns a new array, so callers cannot change the cached set through it.
                return cachedAccounts.toArray(new Account[cachedAccounts.size()]);
            } else {
                return new Account[0];
            }
        }
    }

    protected Account[] getAllCachedAccounts() {
        // The union is built in a fresh set, which merges an account that appears under several
        // keys; only the merge step holds the lock.
        Set<Account> accounts = new HashSet<Account>();
        synchronized (lock) {
           for (Set<Account> accountSet : accountsByType.values()) {
                accounts.addAll(accountSet);
           }
       }
        return accounts.toArray(new Account[accounts.size()]);
    }

    protected void cacheAccount(Account account) {
        synchronized (lock) {
            Set<Account> cachedAccounts = accountsByType.get(account.type);
            if (cachedAccounts == null) {
                cachedAccounts = new HashSet<Account>();
                accountsByType.put(account.type, cachedAccounts);
            }
            cachedAccounts.add(account);
        }
    }

    protected void cacheAccountsByType(Account[] accounts, String type) {
        synchronized (lock) {
            // A null or empty array leaves the map untouched, so no empty set is ever stored for a
            // type.
            if (accounts != null && accounts.length != 0) {
                Set<Account> result = accountsByType.get(type);
                if (result == null) {
                    result = new HashSet<Account>(accounts.length);
                    accountsByType.put(type, result);
                }
                Collections.addAll(result, accounts);
            }
        }
    }

    protected void cacheAccounts(Account[] accounts) {
        synchronized (lock) {
            for (Account account : accounts) {
                cacheAccount(account);
            }
        }
    }

    protected void clearCache() {
        synchronized (lock) {
            accountsByType.clear();
            userDataCache.clear();
        }
    }

    protected void resetCache() {
        synchronized (lock) {
            // This runs under the lock, so the refetch in getAccounts2 and its reentrant cache
            // writes finish before another thread can read the cache.
            clearCache();
            // prefetch accounts after clean
            getAccounts2();
        }
    }

    /**
     * Wraps a removal callback. It first resets the owner's cache through clearAccounts, then
     * forwards the future to the wrapped callback; a null callback is allowed.
     */
    static class RefreshingCallback<V> implements AccountManagerCallback<V> {
        private final AccountManagerCallback<V> callback;
        private final CachingAccountManager owner;

        RefreshingCallback(AccountManagerCallback<V> callback, CachingAccountManager owner) {
            this.callback = callback;
            this.owner = owner;
        }

        @Override
        public void run(AccountManagerFuture<V> future) {
            owner.clearAccounts();
            if (callback != null) {
                callback.run(future);
            }
        }
    }

}
