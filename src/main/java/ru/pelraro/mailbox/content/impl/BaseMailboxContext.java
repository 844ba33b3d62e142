/*
 * Holds the per-mailbox state that commands read: the profile, the selected folder id, a transport
 * derived from the profile, and access cookies for each folder. setProfile rebuilds the transport
 * and clears the folder state, and getCopy makes a new context that shares the same folder-login
 * map. isFeatureSupported evaluates a feature's requirements against this context.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "BaseMailboxContext")
public class BaseMailboxContext implements MailboxContext {
    private MailboxProfile mProfile;
    /**
     * Keyed by folder id, with one login per folder; addFolderLogin for an id that is already
     * present replaces the earlier entry.
     */
    private final Map<Long, FolderLogin> mFolderLogins;
    private long mFolderId;
    private Transport mTransport;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
        // The folder id is -1 until setFolder is called, whereas resetState sets it to 0.
        mFolderId = -1L;
        mFolderLogins = new HashMap<Long, FolderLogin>();
        updateTransport();
    }

    /**
     * The copy shares the source's folder-login map object, so adding or clearing logins on either
     * context is seen by both; the other fields are copied as references or values.
     */
    private BaseMailboxContext(BaseMailboxContext source) {
        mProfile = source.mProfile;
        mFolderLogins = source.mFolderLogins;
        mFolderId = source.mFolderId;
        mTransport = source.mTransport;
    }

    @Override
    public Transport getTransport() {
        return mTransport;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    @Override
    public FolderLogin getFolderLogin(long folderId) {
        return mFolderLogins.get(folderId);
    }

    @Override
    public Collection<FolderLogin> getFolderLogins() {
        return mFolderLogins.values();
    }

    @Override
    public void addFolderLogin(long folderId, String accessCookie) {
        final FolderLogin folderLogin = new FolderLogin(folderId, accessCookie);
        mFolderLogins.put(folderId, folderLogin);
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        boolean result = true;
        // Every requirement must hold: the loop stops at the first unsatisfied one and returns
        // false, and a feature with no requirements counts as supported.
        for (MailFeature.FeatureRequirement<P> requirement : feature.getRequirements()) {
            if (requirement.isSatisfied(this, params)) {
                result = true;
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    void setProfile(MailboxProfile profile) {
        mProfile = profile;
        updateTransport();
        // The transport is rebuilt from the new profile first, then folder logins are cleared and
        // the folder id is set to 0.
        resetState();
    }

    private void updateTransport() {
        if (mProfile != null) {
            mTransport = mProfile.getTransportType().createTransport();
        } else {
            // When there is no profile, the transport falls back to HTTP.
            mTransport = MailboxProfile.TransportType.HTTP.createTransport();
        }
    }

    void resetState() {
        mFolderLogins.clear();
        mFolderId = 0L;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public void clearFolderLogins() {
        mFolderLogins.clear();
    }

    @Override
    public void clearFolderLogin(long folderId) {
        // The id is boxed to match the map's Long keys.
        mFolderLogins.remove(Long.valueOf(folderId));
    }

    @Override
    public boolean wasFolderLogin() {
        return mFolderLogins.size() > 0;
    }

    public static boolean isValidProfile(Context context, String login) {
        // A profile is valid only if the login is non-empty and the account manager does not
        // report it as unauthorized.
        return !TextUtils.isEmpty(login) && !MailboxProfile.isUnauthorized(login, Authenticator.getAccountManager(context));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseMailboxContext context = (BaseMailboxContext) o;

        // Equality compares only folder id, profile and transport and ignores folder logins, which
        // matches hashCode.
        if (mFolderId != context.mFolderId) return false;
        if (mProfile != null ? !mProfile.equals(context.mProfile) : context.mProfile != null)
            return false;
        if (mTransport != null ? !mTransport.equals(context.mTransport) : context.mTransport != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mProfile != null ? mProfile.hashCode() : 0;
        // Folds the 64-bit id into an int; for example, -1 XOR (-1 >>> 32) has only its upper 32
        // bits set, so the cast gives 0.
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        result = 31 * result + (mTransport != null ? mTransport.hashCode() : 0);
        return result;
    }

    public BaseMailboxContext getCopy() {
        return new BaseMailboxContext(this);
    }
}
