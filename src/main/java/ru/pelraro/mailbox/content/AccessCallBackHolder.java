package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Pairs the delegate that resolves access failures with the callback of the action that failed,
 * so that a failure found deep in the data manager reaches the delegate with the callback to retry
 * or cancel. Either part may be null: without a delegate the failure is dropped.
 */
public class AccessCallBackHolder {

    private final AccessibilityErrorDelegate mErrorDelegate;
    private final AccessCallBack mCallBack;

    public AccessCallBackHolder(AccessibilityErrorDelegate errorDelegate, AccessCallBack callBack) {
        mErrorDelegate = errorDelegate;
        mCallBack = callBack;
    }

    public void onAuthAccessDenied(MailboxProfile profile) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onAuthAccessDenied(mCallBack, profile);
        }
    }

    public void onFolderAccessDenied(MailBoxFolder folder) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onFolderAccessDenied(mCallBack, folder);
        }
    }

    public void onPinAccessDenied() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onPinAccessDenied(mCallBack);
        }
    }

    public void onPermissionDenied(List<Permission> deniedPermissions) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onPermissionDenied(mCallBack, deniedPermissions);
        }
    }

    public void onDataManagerNotReady(DataManager dataManager) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onDataManagerNotReady(mCallBack, dataManager);
        }
    }

    public void onActivityNotResumed() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onActivityNotResumed(mCallBack);
        }
    }

    public void onCannotResolveFolder(long folderId) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onCannotResolveFolder(mCallBack, folderId);
        }
    }

    public void onAccesibilityException() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onAccessibilityException(mCallBack);
        }
    }
}
