/*
 * Static helpers for checking the platform version and whether a package is installed. The package
 * checks go through PackageRequests and return false when the request fails.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.pelraro.fragments.utils.PackageRequests;

public class PackageUtils {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        // Asks with the GET_SIGNATURES flag; any error counts as not installed.
        return PackageRequests.createPackageRequests(context).isPackageInstalled(packageName, PackageManager.GET_SIGNATURES)
                .onErrorReturn(false)
                .get();
    }

    public static boolean isFacebookInstalled(Context context) {
        // Same check for a fixed package name, with no extra flags.
        return PackageRequests.createPackageRequests(context).isPackageInstalled("com.facebook.katana", 0)
                .onErrorReturn(false)
                .get();
    }

}
