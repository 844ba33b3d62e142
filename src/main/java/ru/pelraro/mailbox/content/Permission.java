/*
 * Lists the runtime permissions the app asks for, each with label and description string
 * resources, and wraps grant checks and requests. Whether a permission was ever requested is kept
 * in the access history owned by MailApplication. Every request path records it before asking, and
 * shouldShowRationale reads it back. That record separates never asked from asked with the system
 * no longer offering a rationale.
 */
package ru.pelraro.mailbox.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ui.RequestCode;

public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            R.string.permission_external_storage, R.string.permission_external_storage_description),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE,
            R.string.permission_phone_state, R.string.permission_phone_state_description),
    /**
     * Both contacts permissions share one label and one description.
     */
    READ_CONTACTS(Manifest.permission.READ_CONTACTS,
            R.string.permission_show_contacts,
            R.string.permission_contacts_description),
    WRITE_CONTACTS(Manifest.permission.WRITE_CONTACTS,
            R.string.permission_show_contacts,
            R.string.permission_contacts_description),
    USE_FINGERPRINT(Manifest.permission.USE_FINGERPRINT,
            R.string.permission_use_fingerprint,
            R.string.permission_fingerprint_description);

    private final String mPermissionName;
    @StringRes
    private final int mText;
    @StringRes private final int mDescription;

    Permission(String permissionName, @StringRes int text, @StringRes int description) {
        mPermissionName = permissionName;
        mText = text;
        mDescription = description;
    }

    @StringRes
    public int getPermissionLabel() {
        return mText;
    }

    @StringRes
    public int getDescription() {
        return mDescription;
    }

    public String getName() {
        return mPermissionName;
    }

    /**
     * True only when the permission is missing and either the system wants a rationale or it was
     * never requested.
     */
    public boolean shouldBeRequested(Activity context) {
        return !isGranted(context) && shouldShowRationale(context);
    }

    public boolean cannotBeRequested(Activity context) {
        return !shouldShowRationale(context);
    }

    /**
     * On Android M and above this uses ContextCompat.checkSelfPermission. Below that it checks
     * against the calling pid and uid from Binder, treating any RuntimeException as not granted.
     */
    public boolean isGranted(Context context) {
        final int permissionStatus;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionStatus = ContextCompat.checkSelfPermission(context, mPermissionName);
        } else  {
            try {
                permissionStatus = context.checkPermission(mPermissionName, Binder.getCallingPid(),
                Binder.getCallingUid());
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A permission never requested through this class counts as needing a rationale, since the
     * system answers false for it before the first request.
     */
    public boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, mPermissionName)
                || !getAccessHistory(activity).wasRequested(this);

    }

    public void notifyRequested(Context context) {
        getAccessHistory(context).notifyRequested(this);
    }

    private PermissionAccess.History getAccessHistory(Context context) {
        return ((MailApplication)context.getApplicationContext()).getPermissionsAccessHistory();
    }

    /**
     * Skips granted permissions; otherwise the request is recorded first, so shouldShowRationale
     * sees it even if the user dismisses the dialog.
     */
    public void request(Activity activity, RequestCode requestCode) {
        if (!isGranted(activity)) {
            notifyRequested(activity);
            ActivityCompat.requestPermissions(activity, new String[] {getName()}, requestCode.id());
        }
    }

    /**
     * As the activity form, but the result goes to the fragment's own callback.
     */
    public void request(Fragment fragment, RequestCode requestCode) {
        FragmentActivity activity = fragment.getActivity();
        if (!isGranted(activity)) {
            notifyRequested(activity);
            fragment.requestPermissions(new String[] {getName()}, requestCode.id());
        }
    }

    /**
     * Builds the name array for a batch request and marks each permission as requested on the way,
     * so calling it counts as requesting all of them.
     */
    public static String[] permissionsToNames(Context context, List<Permission> permissions) {
        String[] permissionNames = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            Permission permission = permissions.get(i);
            permission.notifyRequested(context);
            permissionNames[i] = permission.getName();
        }
        return permissionNames;
    }
}
