/*
 * Reports either a first install or an app update, using stored preferences to choose which one
 * and to avoid repeats. execute loads the preferences store. It sends an install request when the
 * store reports a new install for this app id. It sends an update request when no version was
 * stored or the stored version code differs. Otherwise it succeeds without any request. After a
 * successful request the current version code is saved, so a later run with the same version is
 * skipped.
 */
package ru.pelraro.android.mytracker.async.commands.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.commands.CommandResult;
import ru.pelraro.android.mytracker.utils.PreferencesManager;

/**
 * Class for processing app install and update tracks
 * 
 */
public class TrackInstallOrUpdateCommand extends HttpAsyncCommand {

    public TrackInstallOrUpdateCommand(String url,
                                       String appId,
                                       Context context,
                                       TrackerSettings trackerParams) {
        super(url, "install", appId, context, trackerParams);
    }

    /**
     * Returns 0 when the SDK level is not above FROYO or the package lookup fails. A 0 means no
     * first_install_time parameter is sent.
     */
    private long getAppInstallTime() {
        long firstInstallTime = 0;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                firstInstallTime = packageInfo.firstInstallTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MyTrackerLog.error("Exception while trying to get app install time: " + e);
        }
        return firstInstallTime;
    }

    /**
     * Returns the version code as text, or an empty string when the package lookup fails.
     */
    private String getCurrentAppVersion() {
        String appVersion = "";
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MyTrackerLog.error("Unable to read app version from package manager: " + e);
        }
        return appVersion;
    }

    private boolean trackInstall(PreferencesManager pm){
        boolean result;

        // The base constructor stored app_id, and it is null when no app id was passed.
        String currentAppId = params.get("app_id");
        String savedAppId = pm.getInstalledAppId();
        long firstInstallTime = getAppInstallTime();

        if (firstInstallTime != 0) {
            params.put("first_install_time", Long.toString(firstInstallTime));
        }

        // install
        if (!"".equals(savedAppId) && savedAppId.equals(currentAppId)) {
            // A stored app id equal to the current one means the install was already sent, so no
            // request is made and false is returned.
            result = false;
            MyTrackerLog.debug("App install was already tracked");
        }
        else {
            result = sendRequest();

            if (result) {
                // The app id is saved only after a successful request, so a failed install is
                // tried again on a later run.
                pm.setInstalledAppId(currentAppId);
                MyTrackerLog.debug("App install tracked successfully");
            }
            else {
                MyTrackerLog.debug("Track install failed");
            }
        }

        return result;
    }

    private boolean trackUpdate(PreferencesManager pm){
        // update
        boolean result = false;

        // Replaces the install event set by the constructor, so the same parameters go out as an
        // update.
        params.put("event", "update");
        result = sendRequest();

        return result;
    }

    @Override
    protected CommandResult execute() {
        CommandResult result = super.execute();
        if (result.getSuccess()) {
            PreferencesManager pm = null;
            // add all required logic in a parent try-catch and set fail flag in case of exception
            try {
                // If the preferences cannot be opened, the run ends as failed before any request,
                // since every branch below reads stored state.
                pm = PreferencesManager.getInstance().init(context);
            } catch (Throwable ex) {
                MyTrackerLog.debug("PreferencesManager error: " + ex);
                result.setSuccess(false);
                return result;
            }

            // send request
            boolean res = false;
            String currentAppVersion = getCurrentAppVersion();
            String oldAppVersion = pm.getAppVersion();

            if (pm.isNewInstall(params.get("app_id"))) {
                MyTrackerLog.debug("Installing app");
                res = trackInstall(pm);
                result.setSuccess(res);
            }
            else {
                // update
                if (oldAppVersion.length() == 0) {
                    // An empty stored version counts as an update rather than a skip.
                    MyTrackerLog.debug("Updating app - no old version");
                    res = trackUpdate(pm);
                }
                else if (oldAppVersion.equals(currentAppVersion)) {
                    // A version equal to the stored one means nothing changed. Returning here also
                    // skips saving the version.
                    MyTrackerLog.debug("Skipping install/update");
                    result.setSuccess(true);
                    return result;
                }
                else {
                    MyTrackerLog.debug("Updating app - version changed");
                    res = trackUpdate(pm);
                }
            }

            // if request succeeded, save app version as old
            if (res) {
                pm.setAppVersion(currentAppVersion);
            }

            result.setSuccess(res);
        }
        return result;
    }
}
