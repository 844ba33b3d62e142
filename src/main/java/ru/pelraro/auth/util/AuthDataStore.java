package ru.pelraro.auth.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session of the last sign-in of each login, in the private preferences "auth_data".
 */
public final class AuthDataStore {

    private static final String PREFS = "auth_data";

    private AuthDataStore() {
    }

    public static void save(Context context, AuthData data) {
        prefs(context).edit().putString(data.getLogin(), data.getSession()).apply();
    }

    /**
     * The kept session of the login, or null.
     */
    public static String getSession(Context context, String login) {
        return prefs(context).getString(login, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A login and the session the auth service opened for it.
     */
    public static class AuthData {
        private final String mLogin;
        private final String mSession;

        public AuthData(String login, String session) {
            mLogin = login;
            mSession = session;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getSession() {
            return mSession;
        }
    }
}
