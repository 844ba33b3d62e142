/*
 * Stand-in for HockeyApp's CrashManager. A crash reporting service is not rebuilt: register only
 * keeps the app id and the listener; no report is ever sent.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    private static String sAppId;
    private static CrashManagerListener sListener;

    public static void register(Context context, String appId, CrashManagerListener listener) {
        sAppId = appId;
        sListener = listener;
    }
}
