/*
 * Abstract event that switches the current account to a given profile through the data manager,
 * with the authorized-access check turned off. If access is denied, the activity shows a sign-in
 * dialog for the rejected profile. The dialog's buttons come back here to retry the switch, do
 * nothing, or disconnect. Disconnecting deletes the profile and opens the splash screen, and a
 * logout report from the data manager opens it with that profile's login.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

public abstract class SetAccountEvent<T extends BaseMailActivity> extends AuthAccessEvent<T> implements DataManager.LogoutLastAccountListener{
    private static final long serialVersionUID = 2760691669111855038L;
    private MailboxProfile mProfile;

    public SetAccountEvent(T activity, MailboxProfile profile) {
        super(activity);
        mProfile = profile;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        final CommonDataManager dataManager = getDataManager();
        // The authorized-access check is skipped so the switch can run even when the current
        // account is not authorized; an AccessibilityException from setAccountOrThrow leaves
        // access to the caller.
        new ActionBuilderImpl<>(getActivity(), dataManager)
                .withoutAuthorizedAccessCheck()
                .doAction(new ActionBuilder.AccessAction() {
                    @Override
                    public void run() throws AccessibilityException {
                        dataManager.setAccountOrThrow(mProfile);
                    }
                });
    }

    protected CommonDataManager getDataManager() {
        return CommonDataManager.from(getActivity());
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile badProfile) {
        getActivity().showSignInDialog(badProfile);
    }

    public void onSignInButtonClick() {
        // Retries the switch with setAccount instead of setAccountOrThrow, outside the access
        // builder.
        getDataManager().setAccount(mProfile);
    }

    public void onCancelButtonClick() {
    }

    public void onDisconnectButtonClick() {
        // This event is passed as the LogoutLastAccountListener for the deletion, so the data
        // manager can call onLogout.
        getDataManager().deleteProfile(mProfile, this);
        startSplashScreen(null);
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        startSplashScreen(profile.getLogin());
    }

    /**
     * Does nothing once the activity is gone; otherwise it starts the splash screen in logout mode
     * and finishes the current activity.
     */
    private void startSplashScreen(String nextLogin) {
        T activity = getActivity();
        if (activity != null) {
            SplashScreenActivity.startLogoutActivity(activity, nextLogin);
            activity.finish();
        }

    }

    protected String getLogin() {
        return mProfile.getLogin();
    }


}
