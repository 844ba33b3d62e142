package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Asks the host for the missing runtime permissions when access is denied for them, then
 * retries the queued callbacks if they were granted or cancels them if not.
 */
public class PermissionAccessProcessor extends AccessProcessor<PermissionAccessProcessor.Host> {

    private static final long serialVersionUID = -4512437051226387718L;

    private boolean mWaitingPermissions;

    public void onPermissionDenied(AccessCallBack callBack, List<Permission> deniedPermissions) {
        addAccessCallback(callBack);
        if (!mWaitingPermissions) {
            if (isStateGoodEnoughForProblemResolve()) {
                mWaitingPermissions = true;
                getHost().startRequestPermissions(deniedPermissions);
            } else {
                // retried once the host is resumed; the check fails again and asks then
                retryAccess();
            }
        }
    }

    public void onPermissionGrantedResult(boolean granted) {
        mWaitingPermissions = false;
        if (granted) {
            retryAccess();
        } else {
            cancelAccess();
        }
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed();
    }

    public interface Host {
        void startRequestPermissions(List<Permission> permissions);

        boolean isActivityResumed();
    }
}
