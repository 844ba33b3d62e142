/*
 * Wraps another AccountManagerUserData with an in-memory LRU cache of up to 100 account/key
 * entries. Reads go to the wrapped store only on a cache miss. Writes update the cache and pass
 * through only when the value differs from the cached one. Null values are cached too, through
 * NullStringWrapper, so a key known to be unset does not trigger repeated lookups.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.LruCache;

public class AccountManagerUserDataCache implements AccountManagerUserData {

    private static final int MAX_CACHE_SIZE = 100;
    private final AccountManagerUserData mAccountManager;
    /**
     * Values are wrapped because LruCache cannot hold null, and a null result from get is how a
     * miss is signalled.
     */
    private final LruCache<Pair<Account, String>, NullStringWrapper> mCache = new LruCache<>(MAX_CACHE_SIZE);

    public AccountManagerUserDataCache(AccountManagerUserData accountManager) {
        mAccountManager = accountManager;
    }

    @Nullable
    private NullStringWrapper getNullStringWrapper(Account account, String key) {
        // Lookups build a new Pair each time and rely on Pair equality, so equal account and key
        // values hit the same entry.
        return mCache.get(new Pair<>(account, key));
    }

    @Nullable
    @Override
    public String getUserData(Account account, String key) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        String str;
        NullStringWrapper wrapper = getNullStringWrapper(account, key);
        if (wrapper != null) {
            str = wrapper.getStr();
        } else {
            str = mAccountManager.getUserData(account, key);
            mCache.put(new Pair<>(account, key), new NullStringWrapper(str));
        }
        return str;
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // A value equal to the cached one, null included, skips the underlying write. An uncached
        // key always writes, so setting "x" twice writes only once.
        if (!isValueAlreadyStored(account, key, value)) {
            mCache.put(new Pair<>(account, key), new NullStringWrapper(value));
            mAccountManager.setUserData(account, key, value);
        }
    }

    private boolean isValueAlreadyStored(Account account, String key, String value) {
        NullStringWrapper wrapper = getNullStringWrapper(account, key);
        return wrapper != null && new NullStringWrapper(value).equals(wrapper);
    }

    /**
     * Drops every cached entry and leaves the wrapped store untouched.
     */
    public void clear() {
        mCache.evictAll();
    }

    private static class NullStringWrapper {

        @Nullable
        private final String mStr;

        private NullStringWrapper(@Nullable String str) {
            mStr = str;
        }

        @Nullable
        private String getStr() {
            return mStr;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NullStringWrapper)) {
                return false;
            }

            NullStringWrapper that = (NullStringWrapper) o;

            // Two null strings count as equal, which matches the null handling in hashCode.
            return mStr != null ? mStr.equals(that.mStr) : that.mStr == null;
        }

        @Override
        public int hashCode() {
            return mStr != null ? mStr.hashCode() : 0;
        }
    }

}
