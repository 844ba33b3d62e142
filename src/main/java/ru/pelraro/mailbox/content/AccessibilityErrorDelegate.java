package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Receives every kind of access failure together with the callback to retry or cancel once the
 * failure is resolved; activities, services and access events implement it.
 */
public interface AccessibilityErrorDelegate {

    void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile currentProfile);

    void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder);

    void onPinAccessDenied(AccessCallBack accessCallBack);

    void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> deniedPermissions);

    void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager dataManager);

    void onAccessibilityException(AccessCallBack accessCallBack);

    void onActivityNotResumed(AccessCallBack accessCallBack);

    void onCannotResolveFolder(AccessCallBack accessCallBack, long folderId);
}
