/*
 * Recovers from an authentication failure through the account manager. When a request is denied,
 * the caller's callback is queued, and then either an add-account flow (no profile) or a
 * credentials-update flow (existing profile) is started from the host activity. Each flow keeps
 * its callback in a field that also serves as an in-flight guard, so a second denial while a flow
 * is open starts nothing new. When the account manager answers, the callback clears its guard,
 * then retries the queued access on success or cancels it on auth or network failure, which also
 * finishes the host activity.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.sync.AccountManagerCallbackHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logLevel = Level.D, logTag = "AuthAccessProcessor")
public class AuthAccessProcessor extends AccessProcessor<AuthAccessProcessor.Host> {

    private static final long serialVersionUID = -3440242053900288598L;
    /**
     * Non-null while an add-account request is in flight. The field is transient, so a
     * deserialized processor starts with no request open.
     */
    private transient AccountManagerCallback<Bundle> mAddAccountCallback;
    private transient AccountManagerCallback<Bundle> mUpdateCredentialsCallback;

    /**
     * What the processor needs from its owner: the account manager, the activity to launch flows
     * from, and that activity's lifecycle state.
     */
    public interface Host {
        AccountManagerFacade getAccountManager();
        boolean isActivityResumed();
        boolean isFinishing();
        BaseMailActivity getActivity();
    }

    /**
     * The callback is queued before any branch, so it is held for a later retry or cancel even
     * when no new flow starts, for example while the activity is finishing or other actions are
     * pending.
     */
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile currentProfile) {
        addAccessCallback(accessCallBack);
        final Host host = getHost();
        if (currentProfile == null) {
            addAccount();
        } else if (!host.isFinishing() && !hasPendingActions()){
            // Notifications for this login are cleared just before the user is asked to enter
            // credentials again.
            clearNotifications(currentProfile.getLogin());
            updateCredentials(currentProfile);
        }
    }

    private void addAccount() {
        if (mAddAccountCallback == null) {
            mAddAccountCallback = new BundleAccountManagerCallback();
            getHost().getAccountManager().addAccount("gmail.google.mail.app",
                    "ru.pelraro", null, null, getHost().getActivity(),
                    mAddAccountCallback, new Handler(Looper.getMainLooper()));
        }
    }

    private void clearNotifications(String profileName) {
        ShowNotificationTask.clearNotification(new ShowNotificationTask.ClearNotificationConfig.Builder(
                getHost().getActivity(), profileName).build());
    }

    private void updateCredentials(MailboxProfile profile) {
        if (mUpdateCredentialsCallback == null) {
            mUpdateCredentialsCallback = new UpdateCredentialsCallback();
            final Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
            final AccountManagerFacade manager = getHost().getAccountManager();
            // The stored password is cleared first, and the profile type is then passed in the
            // options bundle of the update flow.
            manager.clearPassword2(account);
            final Bundle bundle = new Bundle();
            bundle.putString("mailru_accountType", profile.getType().toString());
            manager.updateCredentials(account, "ru.pelraro", bundle, getHost().getActivity(), mUpdateCredentialsCallback, null);
        }
    }

    @Override
    protected boolean cancelAccess() {
        final boolean result = super.cancelAccess();
        if (getHost() != null) {
            // Cancelling auth access also closes the host activity, when a host is set.
            getHost().getActivity().finish();
        }
        return result;
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        // Problem resolution additionally needs a resumed activity that is not finishing.
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed() && !getHost().isFinishing();
    }

    private abstract class AuthCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Every outcome clears the subclass's guard field before retrying or cancelling, so a
            // retry that is denied again can start a fresh flow.
            new AccountManagerCallbackHandler(future) {
                @Override
                public void onSuccess(final String authToken) {
                    AuthCallback.this.onCallback();
                    AuthAccessProcessor.this.retryAccess();
                }

                @Override
                public void onAuthFail() {
                    AuthCallback.this.onCallback();
                    AuthAccessProcessor.this.cancelAccess();
                }

                @Override
                public void onNetworkException() {
                    AuthCallback.this.onCallback();
                    AuthAccessProcessor.this.cancelAccess();
                }
            };
        }

        abstract void onCallback();
    }

    private class UpdateCredentialsCallback extends AuthCallback {

        @Override
        void onCallback() {
            mUpdateCredentialsCallback = null;
        }
    }

    private class BundleAccountManagerCallback extends AuthCallback {

        @Override
        void onCallback() {
            mAddAccountCallback = null;
        }
    }
}
