package ru.pelraro.android.mytracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the tracker remembers between runs: the app id whose install was reported, the app version
 * last reported, and the install referrer with whether it was delivered.
 */
public final class PreferencesManager {
    private static final String PREFERENCES_NAME = "mytracker_preferences";
    private static final String KEY_INSTALLED_APP_ID = "installed_app_id";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_REFERRER_TRACKED = "referrer_tracked";
    private static final String KEY_PREINSTALL_CHECKED = "preinstall_checked";

    private static final PreferencesManager INSTANCE = new PreferencesManager();

    private SharedPreferences mPreferences;

    private PreferencesManager() {
    }

    public static PreferencesManager getInstance() {
        return INSTANCE;
    }

    public synchronized PreferencesManager init(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return this;
    }

    /**
     * @return whether the install of the app with this id has not been reported yet.
     */
    public boolean isNewInstall(String appId) {
        return appId == null || !appId.equals(getInstalledAppId());
    }

    public String getInstalledAppId() {
        return mPreferences.getString(KEY_INSTALLED_APP_ID, "");
    }

    public void setInstalledAppId(String appId) {
        mPreferences.edit().putString(KEY_INSTALLED_APP_ID, appId).apply();
    }

    public String getAppVersion() {
        return mPreferences.getString(KEY_APP_VERSION, "");
    }

    public void setAppVersion(String version) {
        mPreferences.edit().putString(KEY_APP_VERSION, version).apply();
    }

    public String getReferrer() {
        return mPreferences.getString(KEY_REFERRER, null);
    }

    public void setReferrer(String referrer) {
        mPreferences.edit().putString(KEY_REFERRER, referrer).apply();
    }

    public boolean isReferrerTracked() {
        return mPreferences.getBoolean(KEY_REFERRER_TRACKED, false);
    }

    public void setReferrerTracked(boolean tracked) {
        mPreferences.edit().putBoolean(KEY_REFERRER_TRACKED, tracked).apply();
    }

    public boolean isPreinstallChecked() {
        return mPreferences.getBoolean(KEY_PREINSTALL_CHECKED, false);
    }

    public void setPreinstallChecked(boolean checked) {
        mPreferences.edit().putBoolean(KEY_PREINSTALL_CHECKED, checked).apply();
    }
}
