/*
 * Decides, for one runtime permission, whether it is granted and whether the app should ask for
 * it, combining the platform's rationale flag with the app's own record of past requests.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;

public class PermissionChecker {
    private final Permission permission;
    private final MailApplication app;

    public PermissionChecker(Context context, Permission permission) {
        this.permission = permission;
        this.app = (MailApplication) context.getApplicationContext();
    }

    public MailApplication getApp() {
        return app;
    }

    public boolean shouldRequestPermission(Activity activity) {
        if (isPermissionGranted(activity)) return false;
        return shouldShowRationale(activity);
    }

    public boolean isPermissionGranted(Context context) {
        // Before API 23, permissions are granted at install, so the check always passes there.
        return Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(context, permission.getName()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRationale(Activity activity) {
        // True when the platform advises a rationale, or when the permission was never requested
        // before, since the platform flag is also false before a first request.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getName())
                || !getPermissionsHistory().wasRequested(permission);
    }
    private PermissionAccess.History getPermissionsHistory() {
        return getApp().getPermissionsAccessHistory();
    }
}
