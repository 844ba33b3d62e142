/*
 * Full-screen lock screen that asks for the PIN, drawn edge to edge over a picture background. On
 * a fresh start it shows the lockout fragment if the timer for its tag is running, otherwise the
 * fragment from PinFragmentFactory. The forgot-PIN button leads to the logout confirmation in
 * PinBaseActivity, and onReset clears the stored last-entry time.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import ru.pelraro.ui.PictureBackgroundLoader;

public class PinValidateActivity extends PinBaseActivity {
    private View forgotPinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the window flags are in place when the layout is first
        // laid out.
        setupStatusBar();
        setContentView(R.layout.pin_validate);
        forgotPinButton = findViewById(R.id.forgot_pin_button);
        PictureBackgroundLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).loadBackground();
        setupForgotPinButton();
        if (savedInstanceState == null) {
            if (ValidatePinOverflowErrorFragment.isTimerRunning(this, getTagName())) {
                addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
            } else {
                addFragment(R.id.fragment_container, PinFragmentFactory.createPinFragment(this));
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The layout flags let the content draw under the status bar; the dark bar colour is
            // applied only on Lollipop and newer.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusbar_dark));
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The forgot button is visible while loading is true and hidden otherwise; INVISIBLE keeps
        // its space in the layout, unlike GONE.
        forgotPinButton.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Empty, and it does not call super, so the inherited checkPinAccess2 behaviour does not run
     * on this screen.
     */
    @Override
    protected void checkPinAccess2() {
    }

    private void setupForgotPinButton() {
        findViewById(R.id.forgot_pin_button).setOnClickListener(new ForgotPinClickListener());
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationSetting();
    }

    @Override
    public String getTagName() {
        // Key for the lockout timer; it differs from the one PinChangeActivity uses.
        return "pin_lock_time_validate";
    }

    @Override
    public void onReset() {
        // Writes -1 as the last PIN entry time.
        ProtectionSettingsActivity.resetLastEnteredTime(this);
    }

    private class ForgotPinClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onLogoutClick();
        }
    }
}
