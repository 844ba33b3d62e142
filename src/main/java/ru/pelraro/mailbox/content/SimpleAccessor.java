/*
 * Runs an access action and turns each kind of access failure thrown from it into the matching
 * callback on a holder. The holder wraps the error delegate and the caller's callback, and access
 * builds a fresh one for each call. The generic AccessibilityException clause comes last, so it
 * only gets failures that no earlier clause matched. For an auth failure, the data manager is used
 * to find which profile was rejected before the holder is told.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.content.impl.FolderResolveException;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SimpleAccessor")
public class SimpleAccessor {
    private final DataManager mDataManager;
    private final AccessibilityErrorDelegate mErrorListener;

    public SimpleAccessor(AccessibilityErrorDelegate errorListener, DataManager dataManager) {
        mDataManager = dataManager;
        mErrorListener = errorListener;
    }

    /**
     * callBack may be null, as the one-argument overload passes; the holder is built around it as
     * given.
     */
    public final void access(AccessibilityAction action, AccessCallBack callBack) {
        AccessCallBackHolder accessHolder = createAccessHolder(callBack);
        doAccess(accessHolder, action);
    }

    public final void access(AccessibilityAction action) {
        access(action, null);
    }

    void doAccess(AccessCallBackHolder holder, AccessibilityAction action) {
        try {
            action.access(holder);
        } catch (DataManagerAccess.DataManagerNotReadyException e) {
            holder.onDataManagerNotReady(e.getDataManager());
        } catch (AuthAccess.AuthAccessException e) {
            // A null login blames the current profile. If the login matches the current profile,
            // folder logins are cleared and that profile is reported. Otherwise the profile stored
            // under that login is reported. For example, with current "a", login "a" clears folder
            // logins and reports a, while login "b" reports getAccount("b").
            String badLogin = e.getLogin();
            MailboxProfile badProfile = null;
            if (badLogin == null) {
                badProfile = mDataManager.getMailboxContext().getProfile();
            } else {
                badProfile = mDataManager.getMailboxContext().getProfile();
                if (badProfile != null && badProfile.getLogin().equals(badLogin)) {
                    mDataManager.getMailboxContext().clearFolderLogins();
                } else {
                    badProfile = mDataManager.getAccount(badLogin);
                }
            }
            holder.onAuthAccessDenied(badProfile);
        } catch (FolderAccess.FolderAccessException e) {
            holder.onFolderAccessDenied(e.getInaccessibleFolder());
        } catch (PinAccess.PinAccessException e) {
            holder.onPinAccessDenied();
        } catch (ActivityAccess.NotResumedException e) {
            holder.onActivityNotResumed();
        } catch (PermissionAccess.PermissionException e) {
            holder.onPermissionDenied(e.getPermissions());
        } catch (FolderResolveException e) {
            holder.onCannotResolveFolder(e.getUnresolvedFolderId());
        } catch(AccessibilityException e) {
            onAccesibilityException(holder);
        }
    }

    @Analytics
    private void onAccesibilityException(AccessCallBackHolder holder){
        holder.onAccesibilityException();
        Context context = getContext();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if(!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Access_Error_Profile_Null_Error", params);
        }
    }
    AccessCallBackHolder createAccessHolder(AccessCallBack callBack) {
        return new AccessCallBackHolder(mErrorListener, callBack);
    }

    AccessibilityErrorDelegate getErrorListener() {
        return mErrorListener;
    }

    DataManager getDataManager() {
        return mDataManager;
    }

    private Context getContext() {
        return mDataManager.getApplicationContext();
    }
}
