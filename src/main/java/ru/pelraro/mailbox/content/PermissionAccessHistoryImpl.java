package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the permissions the app has asked for in its preferences, so the history outlives the
 * process.
 */
public class PermissionAccessHistoryImpl implements PermissionAccess.History {

    private static final String PREFERENCES = "permission_access_history";

    private final SharedPreferences mPreferences;

    public PermissionAccessHistoryImpl(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public boolean wasRequested(Permission permission) {
        return mPreferences.getBoolean(permission.getName(), false);
    }

    @Override
    public void notifyRequested(Permission permission) {
        mPreferences.edit().putBoolean(permission.getName(), true).apply();
    }
}
