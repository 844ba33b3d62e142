package ru.pelraro.mailapp;

import android.os.Bundle;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;

/**
 * Registers a new mailbox tied to a confirmed phone (intent extras "phone_token" and
 * "sms_phone"): hosts the registration form. Once the account is added the form finishes the
 * registration (the phone, the avatar) and then calls {@link #completeRegistration()}.
 */
public class RegistrationPhoneActivity extends BaseRegistrationConfirmActivity {

    private static final String FRAGMENT_TAG = "registration_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_phone_activity);
        initActionBar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new RegistrationMyComFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected AuthDelegate createDelegate() {
        return new BaseAuthDelegate<>();
    }

    /**
     * The account exists: the form binds the phone and sends the avatar before the screen ends.
     */
    @Override
    public void onAccountAdded() {
        dismissProgress();
        RegistrationMyComFragment fragment = (RegistrationMyComFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.finishRegistration();
        } else {
            completeRegistration();
        }
    }

    /**
     * Ends the screen with the added account as its result.
     */
    public void completeRegistration() {
        super.onAccountAdded();
    }
}
