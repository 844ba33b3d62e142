/*
 * Collects named token values and then registers an account through AccountManagerFacade. The
 * values are written as auth tokens only after the account has been added.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.auth.AccountManagerFacade;

public class AccountAuthRequest {

    private final AccountManagerFacade authenticator;
    /**
     * Because this is a HashMap, a repeated name keeps its last value, and tokens are written in
     * no fixed order.
     */
    private final Map<String, String> params = new HashMap<>();
    final Account account;
    final String authTokenType;

    public AccountAuthRequest(AccountManagerFacade authenticator, Account account, String authTokenType) {
        this.authenticator = authenticator;
        this.account = account;
        this.authTokenType = authTokenType;
    }

    /**
     * Returns this, so several parameters can be chained before submit.
     */
    public AccountAuthRequest addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * Returns false and writes no tokens when addAccountExplicitly2 reports failure. On success
     * every collected pair is stored on the account as an auth token of that name.
     */
    public boolean submit() {
        if (authenticator.addAccountExplicitly2(
                account,
                authTokenType,
                (Bundle) null)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                authenticator.setAuthTokenForAccount(
                        account,
                        entry.getKey(),
                        entry.getValue());
            }
            return true;
        }
        return false;
    }
}
