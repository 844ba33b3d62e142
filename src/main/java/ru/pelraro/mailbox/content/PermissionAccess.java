package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fails while one of the runtime permissions an action needs is not granted.
 */
public class PermissionAccess {

    /**
     * Remembers which permissions the app has asked for, since the system tells apart a refusal
     * and a permission never asked for only after the first request.
     */
    public interface History {
        boolean wasRequested(Permission permission);

        void notifyRequested(Permission permission);
    }

    private final Context mContext;
    private final List<Permission> mPermissions;

    public PermissionAccess(Context context, List<Permission> permissions) {
        mContext = context;
        mPermissions = permissions;
    }

    public void checkAccess() throws PermissionException {
        List<Permission> denied = getDeniedVitalPermissions(mContext, mPermissions);
        if (!denied.isEmpty()) {
            throw new PermissionException(denied);
        }
    }

    /**
     * The permissions of the list that are not granted, in list order.
     */
    public static List<Permission> getDeniedVitalPermissions(Context context, Collection<Permission> permissions) {
        List<Permission> denied = new ArrayList<Permission>();
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (!permission.isGranted(context)) {
                    denied.add(permission);
                }
            }
        }
        return denied;
    }

    public static class PermissionException extends AccessibilityException {

        private static final long serialVersionUID = 1766340716434577311L;

        private final ArrayList<Permission> mPermissions;

        public PermissionException(List<Permission> permissions) {
            super("permissions not granted: " + permissions);
            mPermissions = new ArrayList<Permission>(permissions);
        }

        public List<Permission> getPermissions() {
            return mPermissions;
        }
    }
}
