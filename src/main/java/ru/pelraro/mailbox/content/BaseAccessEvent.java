/*
 * Base for fragment-bound access events that record why their last access attempt failed and pass
 * each failure to the host activity, used as an AccessibilityErrorDelegate. Most failure handlers
 * store an ErrorState and, when a delegate is present, forward the callback and mark the event as
 * not logically complete; onAccessed resets both. acceptVisitor hands the stored state to a
 * visitor, which can route the event to the processor for that state. The delegate is transient:
 * it is dropped on detach and taken again from the fragment's activity on attach.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseAccessEvent")
public abstract class BaseAccessEvent<T extends Fragment> extends DetachableCompleteListener<T> implements AccessEvent<T>, AccessStateVisitorAcceptor {

    private static final long serialVersionUID = 4528590624445662713L;
    /**
     * Becomes false when a failure is handed to the delegate; subclasses read it through
     * isLogicallyComplete to tell whether the work really finished.
     */
    private boolean mIsLogicallyComplete = true;
    private ErrorState mErrorState = ErrorState.OK;
    private transient AccessibilityErrorDelegate mErrorDelegate;

    BaseAccessEvent(T fragment) {
        super(fragment);
        // The activity must implement AccessibilityErrorDelegate or this cast throws. A fragment
        // without an activity yields a null delegate, so failures are only recorded until onAttach
        // supplies one.
        mErrorDelegate = (AccessibilityErrorDelegate) fragment.getActivity();
    }

    @Override
    public boolean onCancelled() {
        final T fragment = getFragment();
        // The activity is finished only while the fragment is added, but the cancel is always
        // reported as handled.
        if (fragment != null && fragment.isAdded()) {
            fragment.getActivity().finish();
        }
        return true;
    }

    @Override
    public void onAccessDenied() {
        // do nothing
    }

    @CheckForNull
    protected CommonDataManager getDataManager() {
        final Context context = getAppContext();
        // Null when no application context is available, which callers of this method must handle.
        return context != null ? CommonDataManager.from(context) : null;
    }

    protected CommonDataManager getDataManagerOrThrow() {
        final CommonDataManager dataManager = getDataManager();
        if (dataManager == null) {
            // For callers that cannot proceed without a data manager.
            throw createAccessNullPointerException("getDataManagerOrThrow()");
        }
        return dataManager;
    }


    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile currentProfile) {
        setErrorState(ErrorState.AUTH_ACCESS_DENIED);
        if (mErrorDelegate != null) {
            mErrorDelegate.onAuthAccessDenied(accessCallBack, currentProfile);
            mIsLogicallyComplete = false;
        }
    }

    @Override
    public void onAccessed() {
        setErrorState(ErrorState.OK);
        mIsLogicallyComplete = true;
    }

    protected final boolean isLogicallyComplete() {
        return mIsLogicallyComplete;
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
        setErrorState(ErrorState.FOLDER_ACCESS_DENIED);
        if (mErrorDelegate != null && folder != null) {
            mErrorDelegate.onFolderAccessDenied(accessCallBack, folder);
            mIsLogicallyComplete = false;
        }
    }

    public void setIsLogicallyComplete(boolean isLogicallyComplete) {
        mIsLogicallyComplete = isLogicallyComplete;
    }

    @Override
    public void onPinAccessDenied(AccessCallBack accessCallBack) {
        setErrorState(ErrorState.PIN_ACCESS_DENIED);
        if (mErrorDelegate != null) {
            mErrorDelegate.onPinAccessDenied(accessCallBack);
            mIsLogicallyComplete = false;
        }
    }

    @Override
    public void onActivityNotResumed(AccessCallBack accessCallBack) {
        setErrorState(ErrorState.ACTIVITY_NOT_RESUMED);
        if (mErrorDelegate != null) {
            mErrorDelegate.onActivityNotResumed(accessCallBack);
            mIsLogicallyComplete = false;
        }
    }

    @Override
    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> deniedPermissions) {
        setErrorState(ErrorState.PERMISSION_ACCESS_DENIED);
        if (mErrorDelegate != null) {
            mErrorDelegate.onPermissionDenied(accessCallBack, deniedPermissions);
            mIsLogicallyComplete = false;
        }

    }

    @Override
    public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager dm) {
        setErrorState(ErrorState.DM_ACCESS_DENIED);
        if (mErrorDelegate != null) {
            mErrorDelegate.onDataManagerNotReady(accessCallBack, dm);
            mIsLogicallyComplete = false;
        }
    }

    @Override
    public void onAccessibilityException(AccessCallBack accessCallBack) {
        setErrorState(ErrorState.UNRECOVERABLE_ACCESS_ERROR);
        // Unlike the other failures, this one leaves logical completeness unchanged.
        if (mErrorDelegate != null) {
            mErrorDelegate.onAccessibilityException(accessCallBack);
        }
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        setErrorState(ErrorState.UNRECOVERABLE_ACCESS_ERROR);
        // A folder that cannot be resolved counts as complete and unrecoverable, whether or not a
        // delegate exists.
        mIsLogicallyComplete = true;
        if (mErrorDelegate != null) {
            mErrorDelegate.onCannotResolveFolder(callBack, folderId);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mErrorDelegate = null;
    }

    @Override
    public void onAttach(T fragment) {
        super.onAttach(fragment);
        if (fragment == null) {
            throw new NullPointerException("fragment==null");
        }

        // Both the fragment and its activity must be non-null; the activity becomes the new
        // delegate for later failures.
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new NullPointerException("activity==null");
        }

        mErrorDelegate = (AccessibilityErrorDelegate) activity;
    }

    @Override
    public void onComplete(T fragment, BaseCommand cmd) {
    }

    public void setErrorState(ErrorState errorState) {
        mErrorState = errorState;
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        // Reports the latest recorded state, which is OK before any failure and after onAccessed.
        visitor.onAccessEventVisited(this, mErrorState);
    }

    public abstract void onEventComplete();

}
