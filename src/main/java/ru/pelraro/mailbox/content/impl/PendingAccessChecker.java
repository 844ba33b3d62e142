package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;

/**
 * Collects the access checks an action needs and runs them together when the action runs. By
 * default it checks that the data manager is ready, the PIN and the authorization; folder and
 * permission checks are added. A folder check fails for a folder that cannot be resolved, while a
 * pending folder check passes over a folder not loaded yet.
 */
public class PendingAccessChecker extends MailboxAccessChecker {

    /**
     * Finds the folder of an id, in the context of the action.
     */
    public interface FolderResolver {
        MailBoxFolder resolveFolder(long folderId) throws FolderResolveException;
    }

    private final FolderResolver mFolderResolver;
    private boolean mDataManagerCheck = true;
    private boolean mPinCheck = true;
    private boolean mAuthorizedCheck = true;
    private boolean mFoldersCheck = true;
    private final Set<Long> mFolderChecks = new LinkedHashSet<Long>();
    private final Set<Long> mPendingFolderChecks = new LinkedHashSet<Long>();
    private final Set<Long> mSkippedFolders = new HashSet<Long>();
    private final Set<Permission> mPermissions = new LinkedHashSet<Permission>();

    public PendingAccessChecker(Context context, MailboxContext mailboxContext, CommonDataManager dataManager,
                                FolderResolver folderResolver) {
        super(context, mailboxContext, dataManager);
        mFolderResolver = folderResolver;
    }

    public PendingAccessChecker disableDataManagerCheck() {
        mDataManagerCheck = false;
        return this;
    }

    public PendingAccessChecker disablePinAccessCheck() {
        mPinCheck = false;
        return this;
    }

    public PendingAccessChecker disableAuthorizedAccessCheck() {
        mAuthorizedCheck = false;
        return this;
    }

    public PendingAccessChecker disableAllFoldersAccessCheck() {
        mFoldersCheck = false;
        return this;
    }

    public PendingAccessChecker addFolderAccessCheck(long folderId) {
        mFolderChecks.add(folderId);
        return this;
    }

    public PendingAccessChecker addPendingFolderAccessCheck(long folderId) {
        mPendingFolderChecks.add(folderId);
        return this;
    }

    public PendingAccessChecker skipFolderAccessCheck(long folderId) {
        mSkippedFolders.add(folderId);
        return this;
    }

    public PendingAccessChecker addPermissionCheck(Permission permission) {
        mPermissions.add(permission);
        return this;
    }

    public void executeChecks() throws AccessibilityException {
        if (mDataManagerCheck) {
            checkDataManagerAccess();
        }
        if (mPinCheck) {
            checkPinAccess();
        }
        if (mAuthorizedCheck) {
            checkAuthorizedAccess();
        }
        if (mFoldersCheck) {
            for (Long folderId : mFolderChecks) {
                if (!mSkippedFolders.contains(folderId)) {
                    MailBoxFolder folder = mFolderResolver.resolveFolder(folderId);
                    if (folder == null) {
                        throw new FolderResolveException(folderId);
                    }
                    checkFolderAccess(folder);
                }
            }
            for (Long folderId : mPendingFolderChecks) {
                if (!mSkippedFolders.contains(folderId) && !mFolderChecks.contains(folderId)) {
                    MailBoxFolder folder = mFolderResolver.resolveFolder(folderId);
                    if (folder != null) {
                        checkFolderAccess(folder);
                    }
                }
            }
        }
        if (!mPermissions.isEmpty()) {
            List<Permission> permissions = new ArrayList<Permission>(mPermissions);
            checkPermissions(permissions.toArray(new Permission[permissions.size()]));
        }
    }
}
