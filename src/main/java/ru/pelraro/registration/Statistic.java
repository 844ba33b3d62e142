package ru.pelraro.registration;

import android.content.SharedPreferences;

/**
 * What attribution reports about how the user came in: whether a mailbox was just registered, and
 * the way of the last sign-in.
 */
public final class Statistic {

    private static final String KEY_REGISTRATION = "statistic_registration_flag";
    private static final String KEY_ENTER_TYPE = "statistic_enter_type";

    private Statistic() {
    }

    public static boolean getRegistrationFlag(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_REGISTRATION, false);
    }

    public static void setRegistrationFlag(SharedPreferences preferences, boolean registered) {
        preferences.edit().putBoolean(KEY_REGISTRATION, registered).apply();
    }

    public static int getEnterType(SharedPreferences preferences) {
        return preferences.getInt(KEY_ENTER_TYPE, 0);
    }

    public static void setEnterType(SharedPreferences preferences, int enterType) {
        preferences.edit().putInt(KEY_ENTER_TYPE, enterType).apply();
    }
}
