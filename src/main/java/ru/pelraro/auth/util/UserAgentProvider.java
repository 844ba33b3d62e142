package ru.pelraro.auth.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The User-Agent the app's requests send: "mobmail android &lt;version name&gt; &lt;package&gt;".
 */
public final class UserAgentProvider {

    private UserAgentProvider() {
    }

    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // the version stays empty
        }
        return "mobmail android " + version + " " + context.getPackageName();
    }
}
