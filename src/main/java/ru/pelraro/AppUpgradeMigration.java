package ru.pelraro;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Tells whether this start is the first one after an update: the version code stored at the last
 * start differs from the installed one. The result is kept on the application and the installed
 * version is stored.
 */
class AppUpgradeMigration implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        int current = readVersionCode(application);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        int stored = prefs.getInt(MailApplication.KEY_PREF_APP_VERSION, -1);
        application.setAppUpgraded(stored != -1 && stored != current);
        if (stored != current) {
            prefs.edit().putInt(MailApplication.KEY_PREF_APP_VERSION, current).apply();
        }
    }

    private int readVersionCode(MailApplication application) {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
