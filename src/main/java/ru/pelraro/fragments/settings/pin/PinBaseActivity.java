/*
 * Shared base for the PIN screens. It fixes portrait orientation unless a resource flag allows
 * rotation, and it adds or swaps PIN fragments in the container under each fragment's own tag. It
 * also handles the forgot-PIN path: onLogoutClick shows a logout confirmation bound to the
 * EXIT_ALL request code. When that dialog reports RESULT_OK through handleRequestResult, the
 * activity finishes with its own result code for the caller.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentTransaction;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.ctrl.dialogs.OkCancelDialog;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

public abstract class PinBaseActivity extends BaseMailActivity implements ResultReceiverDialog.ResultListener,
        PinActionListener,
        PinStateListener,
        PinFragmentListener,
        PinTagProvider {

    @Override
    public void applyOrientationSetting() {
        if (!isRotationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.applyOrientationSetting();
        }
    }

    private boolean isRotationEnabled() {
        return getResources().getBoolean(R.bool.enable_pin_settings_rotation);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // need override stub
    }

    @Override
    public void onFragmentSelected(PinBaseFragment fragment) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes whatever fragment is in the container, so each step of the PIN flow
        // leaves one fragment on screen. The tag from getFragmentTag lets it be found later.
        fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.getFragmentTag());
        fragmentTransaction.commit();
    }

    protected void addFragment(int container, PinBaseFragment fragment) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Subclasses use add only on a fresh start, when the container is still empty.
        fragmentTransaction.add(container, fragment, fragment.getFragmentTag());
        fragmentTransaction.commit();
    }

    @Override
    public void onLogoutClick() {
        OkCancelDialog logoutDialog = OkCancelDialog.newInstance(R.string.forgot_pin_dialog_title, R.string.forgot_pin_dialog_message,
                R.string.logout, R.string.cancel);
        logoutDialog.setRequestCode(RequestCode.EXIT_ALL);
        getSupportFragmentManager()
                .beginTransaction()
                .add(logoutDialog, "exit_all_dialog_tag")
                .commitAllowingStateLoss();
    }

    @Override
    public void handleRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.EXIT_ALL && resultCode == Activity.RESULT_OK) {
            exitApp();
        }
    }

    private void exitApp() {
        // The result code is set before finish so it is delivered to the starter; it differs from
        // RESULT_OK and RESULT_CANCELED.
        setResult(7629);
        finish();
    }
}
