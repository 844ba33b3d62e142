package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.PinAccess;

/**
 * Runs the access checks of the data manager at once, in the order called; each throws the
 * failure it finds, so a chain stops at the first one.
 */
public class MailboxAccessChecker {

    private final Context mContext;
    private final CommonDataManager mDataManager;
    private MailboxContext mMailboxContext;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext, CommonDataManager dataManager) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
    }

    protected Context getContext() {
        return mContext;
    }

    protected CommonDataManager getDataManager() {
        return mDataManager;
    }

    protected MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public void setMailboxContext(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxAccessChecker checkDataManagerAccess() throws AccessibilityException {
        new DataManagerAccess(mDataManager).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkPinAccess() throws AccessibilityException {
        new PinAccess(mContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        new AuthAccess(mContext, mMailboxContext).checkAccess();
        return this;
    }

    /**
     * A folder not known yet (null) is not checked.
     */
    public MailboxAccessChecker checkFolderAccess(MailBoxFolder folder) throws AccessibilityException {
        new FolderAccess(mMailboxContext, folder).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkPermissions(Permission... permissions) throws AccessibilityException {
        new PermissionAccess(mContext, Arrays.asList(permissions)).checkAccess();
        return this;
    }
}
