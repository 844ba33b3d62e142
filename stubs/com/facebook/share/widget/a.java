/*
 * Stand-in for the Facebook SDK's app invite check, called here by its shortened name: e() tells
 * whether an app invite dialog can be shown, which needs an initialized SDK and the Facebook app.
 */
package com.facebook.share.widget;

import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;

public class a {
    public static boolean e() {
        if (!FacebookSdk.isInitialized()) {
            return false;
        }
        try {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
