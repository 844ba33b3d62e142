package ru.pelraro.auth;

import java.io.Serializable;

/**
 * What the auth service sends when an outside account must first be registered with it: the
 * login and the token that continues the registration.
 */
public class DoregistrationParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mLogin;
    private final String mToken;

    public DoregistrationParameter(String login, String token) {
        mLogin = login;
        mToken = token;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getToken() {
        return mToken;
    }
}
