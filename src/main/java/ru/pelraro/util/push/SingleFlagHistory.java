package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers one flag, whether push was available the last time it was checked, in the
 * preferences under the given key.
 */
public class SingleFlagHistory implements DefaultPushUpdater.PushHistory {
    private static final String PREFERENCES_NAME = "push_history";

    private final SharedPreferences mPreferences;
    private final String mKey;

    public SingleFlagHistory(Context context, String key) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mKey = key;
    }

    @Override
    public void storeCurrentState(boolean result) {
        mPreferences.edit().putBoolean(mKey, result).apply();
    }

    @Override
    public boolean wasAvailableLastTime() {
        return mPreferences.getBoolean(mKey, false);
    }

    @Override
    public boolean hasRecord() {
        return mPreferences.contains(mKey);
    }
}
