/*
 * Resolves an AccountManager future inside the constructor, blocking until its result is ready,
 * and reports the outcome through one of three abstract callbacks. A bundle carrying both account
 * name and account type counts as success, and onSuccess receives the account name. A null bundle,
 * a missing field or an AuthenticatorException goes to onAuthFail. Cancellation and IOException
 * both go to onNetworkException.
 */
package ru.pelraro.sync;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AccountManagerCallbackHandler")
public abstract class AccountManagerCallbackHandler {

    public abstract void onSuccess(String authToken);

    public abstract void onAuthFail();

    public abstract void onNetworkException();

    public AccountManagerCallbackHandler(AccountManagerFuture<Bundle> amFuture) {
        try {
            Bundle bundle = amFuture.getResult();
            if (bundle == null) {
                onAuthFail();
            } else {
                String email = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                String account_type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                if (email != null && account_type != null) {
                    onSuccess(email);
                } else {
                    onAuthFail();
                }
            }
        } catch (OperationCanceledException e) {
            onNetworkException();
        } catch (AuthenticatorException e) {
            onAuthFail();
        } catch (IOException e) {
            onNetworkException();
        }
    }

}
