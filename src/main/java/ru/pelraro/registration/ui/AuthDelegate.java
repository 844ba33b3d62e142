package ru.pelraro.registration.ui;

import android.os.Bundle;

import ru.pelraro.auth.BaseAuthActivity;

/**
 * What a sign-in or registration screen does with a succeeded sign-in: adds or updates the
 * account and ends the screen.
 */
public interface AuthDelegate<A extends BaseAuthActivity> {

    /**
     * The sign-in type ("mailru_accountType") of the account signed in last, or of the screen's
     * request while none is.
     */
    String getAccountType();

    void onAuthSucceeded(A activity, Bundle result);
}
