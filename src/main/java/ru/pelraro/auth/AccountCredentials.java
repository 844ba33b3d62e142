package ru.pelraro.auth;

/**
 * A login and the credential it signs in with: a password, or the grant of an OAuth account.
 */
public class AccountCredentials {

    private final String mLogin;
    private final String mCredential;

    public AccountCredentials(String login, String credential) {
        mLogin = login;
        mCredential = credential;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getCredential() {
        return mCredential;
    }
}
