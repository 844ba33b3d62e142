package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * Keeps the GCM token, and the one it replaced, in private preferences.
 */
public class SharedPreferencesTokenStorage implements GcmPushTransport.TokenStorage {
    private static final String PREFERENCES_NAME = "gcm_token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRED_TOKEN = "expired_token";

    private final SharedPreferences mPreferences;

    public SharedPreferencesTokenStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String loadToken() {
        return mPreferences.getString(KEY_TOKEN, null);
    }

    @Nullable
    @Override
    public String loadExpiredToken() {
        return mPreferences.getString(KEY_EXPIRED_TOKEN, null);
    }

    @Override
    public void saveToken(String token) {
        mPreferences.edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Keeps the current token as the expired one; nothing is kept when there is no current token.
     */
    @Override
    public void saveExpiredToken() {
        String token = loadToken();
        if (token != null) {
            mPreferences.edit().putString(KEY_EXPIRED_TOKEN, token).apply();
        }
    }

    @Override
    public void clearToken() {
        mPreferences.edit().remove(KEY_TOKEN).apply();
    }

    @Override
    public void clearExpiredToken() {
        mPreferences.edit().remove(KEY_EXPIRED_TOKEN).apply();
    }
}
