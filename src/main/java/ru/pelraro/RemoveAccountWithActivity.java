/*
 * A removal task for SynchronizedAccountManagerWrapper that calls the platform removeAccount
 * overload taking an Activity, with the caller's callback wrapped in a RefreshingCallback bound to
 * the wrapper.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

class RemoveAccountWithActivity extends SynchronizedAccountManagerWrapper.RemoveAccountTask<Bundle> {

    private SynchronizedAccountManagerWrapper wrapper;
    /**
     * These package-visible fields are read only by startRemoval, so they must be set before the
     * task runs.
     */
    Activity activity;
    AccountManagerCallback callback;
    Handler handler;
    Account account;

    @Override
    @NonNull
    AccountManagerFuture<Bundle> startRemoval() {
        return wrapper.accountManager().removeAccount(account, activity, new CachingAccountManager.RefreshingCallback(callback, wrapper), handler);
    }

    protected RemoveAccountWithActivity(SynchronizedAccountManagerWrapper wrapper) {
        wrapper.super(null);
        this.wrapper = wrapper;
    }
}
