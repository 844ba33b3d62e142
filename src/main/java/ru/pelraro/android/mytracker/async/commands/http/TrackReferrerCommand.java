/*
 * Sends an install referrer once it is known. The referrer comes from the caller, from a string
 * resource in a fixed vendor package for preinstalled apps, or from a referrer saved earlier but
 * not yet tracked. execute loads the preferences store, resolves the referrer in that order, saves
 * it and sends it as the referrer parameter. The outcome is stored as the referrer-tracked flag. A
 * failed send therefore leaves the saved referrer for a later command that has no referrer of its
 * own.
 */
package ru.pelraro.android.mytracker.async.commands.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.commands.CommandResult;
import ru.pelraro.android.mytracker.utils.PreferencesManager;

/**
 * Class for processing app referrer tracks
 *
 */
public class TrackReferrerCommand extends HttpAsyncCommand {
    private String referrer;
    /**
     * Holds the same settings object passed to the base constructor. execute reads its ad id flag.
     */
    private TrackerSettings trackerParams;
    private static final String APP_PACKAGE = "com.my.games.vendorapp";
    private static final String TYPE_MYTRACKER = "mytracker";
    private static final String DELIMITER = "_";
    private static final String DEF_TYPE = "string";

    public TrackReferrerCommand(String url,
                                String res,
                                Context context,
                                TrackerSettings trackerParams) {
        super(url, "install_referrer", null, context, trackerParams);
        referrer = res;
        this.trackerParams = trackerParams;
    }

    // Get referrer of preinstalled apps
    private String getReferrerRecord(Resources resources, String type, String packName) {
        String result = null;
        if (resources != null) {
            int resourceId = resources.getIdentifier(packName + DELIMITER + type,
                    DEF_TYPE, APP_PACKAGE);
            if (resourceId != 0) {
                result = resources.getString(resourceId);
            }
        }
        return result;
    }

    private boolean trackReferrer(String currentReferrer, PreferencesManager pm) {
        boolean result;

        MyTrackerLog.debug("Tracking referrer: " + currentReferrer);
        params.put("referrer", currentReferrer);
        result = sendRequest();
        // Stores the outcome either way, so a failure marks the referrer as untracked and allows a
        // retry.
        pm.setReferrerTracked(result);

        if (result) {
            MyTrackerLog.debug("Referrer tracked successfully");
        } else {
            MyTrackerLog.debug("Track referrer failed");
        }

        return result;
    }

    @Override
    protected CommandResult execute() {
        CommandResult result = super.execute();
        if (result.getSuccess()) {

            PreferencesManager pm = null;
            // add all required logic in a parent try-catch and set fail flag in case of exception
            try {
                pm = PreferencesManager.getInstance().init(context);
            } catch (Throwable ex) {
                MyTrackerLog.debug("PreferencesManager error: " + ex);
                result.setSuccess(false);
                return result;
            }

            // look up the referrer of a preinstalled app
            if (referrer == null && trackerParams.isAdIdEnabled()) {
                // This lookup runs only without a caller referrer and with the ad id setting
                // enabled. It runs once, because the checked flag is set even when nothing is
                // found.
                if (!pm.isPreinstallChecked()) {
                    MyTrackerLog.debug("Checking preinstall");
                    PackageManager pManager = context.getPackageManager();
                    String packageName = context.getPackageName();
                    Resources resources = null;
                    try {
                        resources = pManager.getResourcesForApplication(APP_PACKAGE);
                    } catch (PackageManager.NameNotFoundException e) {
                        MyTrackerLog.debug("Unable to locate vendor app: " + APP_PACKAGE);
                    }
                    referrer = getReferrerRecord(resources, TYPE_MYTRACKER, packageName);
                    pm.setPreinstallChecked(true);
                    if (referrer != null) {
                        MyTrackerLog.debug("Preinstall referrer: " + referrer);
                    }
                }
            }

            if (referrer == null && !pm.isReferrerTracked()) {
                // Falls back to the saved referrer only while the last send has not succeeded.
                referrer = pm.getReferrer();
            }

            // An empty string is treated like null: no request is sent and the result stays
            // successful.
            if (referrer != null && referrer.length() > 0) {

                pm.setReferrer(referrer);

                // send request
                boolean res = trackReferrer(referrer, pm);

                result.setSuccess(res);
            }
        }
        return result;
    }
}
