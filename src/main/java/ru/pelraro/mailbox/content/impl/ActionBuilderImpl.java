/*
 * Fluent builder that configures access checks on a PendingAccessChecker and then runs an action.
 * The self type T lets subclasses keep chaining: each with-method changes the builder or checker
 * state and returns this cast to T. Both doAction methods call performChecks first, so an
 * AccessibilityException stops them before the action runs. The builder also serves as the
 * checker's FolderResolver, so folder lookups go through the data manager with the builder's
 * current callback holder and profile. All configuration calls must come before doAction, since
 * checks run on whatever state exists at that moment.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;

public class ActionBuilderImpl<T extends ActionBuilderImpl<?>> implements ActionBuilder<T>, PendingAccessChecker.FolderResolver {

    private final CommonDataManager mDataManager;
    private final PendingAccessChecker mAccessChecker;
    private final Context mContext;
    /**
     * Starts as the data manager's context and is replaced by withCustomProfile.
     */
    private MailboxContext mMailboxContext;
    /**
     * Stays null until withAccessCallBack is called; resolveFolder passes it on as it is.
     */
    private AccessCallBackHolder mAccessCallBackHolder;
    private CommandCompleteListener2 mCmdCompleteListener;
    private SingleCommandCallback mSingleCommandCallback;

    public ActionBuilderImpl(Context context, CommonDataManager dataManager) {
        mContext = context;
        mDataManager = dataManager;
        mMailboxContext = mDataManager.getMailboxContext();
        // Passing this as the resolver makes the checker call back into resolveFolder for folder
        // lookups.
        mAccessChecker = new PendingAccessChecker(mContext, mMailboxContext, mDataManager, this);
    }

    @Override
    public T withCustomProfile(MailboxProfile profile) {
        // The builder and the checker both get the new context, so the checks and resolveFolder
        // use the same profile.
        mMailboxContext = new BaseMailboxContext(profile);
        mAccessChecker.setMailboxContext(mMailboxContext);
        return thisImpl();
    }

    @Override
    public T withoutAuthorizedAccessCheck() {
        mAccessChecker.disableAuthorizedAccessCheck();
        return thisImpl();
    }

    @Override
    public T withoutPinAccessCheck() {
        mAccessChecker.disablePinAccessCheck();
        return thisImpl();
    }

    @Override
    public T withAccessCallBack(AccessCallBackHolder accessCallBackHolder) {
        mAccessCallBackHolder = accessCallBackHolder;
        return thisImpl();
    }

    protected AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }

    @Override
    public T withoutDataManagerCheck() {
        mAccessChecker.disableDataManagerCheck();
        return thisImpl();
    }

    @Override
    public T withFolderAccessCheck(long folderId) {
        mAccessChecker.addFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAllFoldersAccessCheck() {
        mAccessChecker.disableAllFoldersAccessCheck();
        return thisImpl();
    }

    @Override
    public T withPendingAccessCheck(long folderId) {
        mAccessChecker.addPendingFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAccessCheck(long folderId) {
        mAccessChecker.skipFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withPermissionCheck(Permission permission) {
        mAccessChecker.addPermissionCheck(permission);
        return thisImpl();
    }

    @Override
    public T doAction(AccessAction action) throws AccessibilityException {
        // If any check throws, the action is never run and the exception reaches the caller.
        performChecks();
        action.run();
        return thisImpl();
    }

    @Override
    public T withCompleteListener(CommandCompleteListener2 completeListener) {
        setCmdCompleteListener(completeListener);
        return thisImpl();
    }

    @Override
    public T withSingleCommandCompleteListener(SingleCommandCallback callback) {
        mSingleCommandCallback = callback;
        return thisImpl();
    }

    @Override
    public T withoutFolderResolveCheck(long folderId) {
        return thisImpl();
    }

    protected void setCmdCompleteListener(CommandCompleteListener2 cmdCompleteListener) {
        mCmdCompleteListener = cmdCompleteListener;
    }

    protected CommandCompleteListener2 getCmdCompleteListener() {
        return mCmdCompleteListener;
    }

    protected SingleCommandCallback getSingleCommandCallback() {
        return mSingleCommandCallback;
    }

    /**
     * An AccessibilityException from the checks propagates, but any exception thrown by the
     * callable is printed and null is returned, so a null result can mean failure or a real null
     * value.
     */
    public <R> R doAction(Callable<R> action) throws AccessibilityException {
        performChecks();
        R result = null;
        try {
            result = action.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void performChecks() throws AccessibilityException {
        mAccessChecker.executeChecks();
    }

    protected MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public MailBoxFolder resolveFolder(long folderId) throws FolderResolveException {
        // Looks the folder up under the current profile, so it reflects any earlier
        // withCustomProfile call.
        return mDataManager.getFolder(mAccessCallBackHolder, folderId, mMailboxContext.getProfile());
    }

    protected PendingAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    protected Context getContext() {
        return mContext;
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    @SuppressWarnings("unchecked")
    protected T thisImpl() {
        return (T) this;
    }

}
