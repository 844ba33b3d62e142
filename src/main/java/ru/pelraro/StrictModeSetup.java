package ru.pelraro;

import android.os.StrictMode;

import ru.pelraro.mailapp.AppConstants;

/**
 * In debug builds, turns on StrictMode for the main thread and the VM, logging each violation.
 */
class StrictModeSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        if (AppConstants.isDebugBuild || MailApplication.DEBUG) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }
}
