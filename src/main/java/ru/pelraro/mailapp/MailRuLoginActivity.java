package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import gmail.google.mail.app.R;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.auth.ServiceChooserFragment;
import ru.pelraro.auth.fragment.GoogleAuthFragment;
import ru.pelraro.mailapp.experiment.LoginExperiment;
import ru.pelraro.mailapp.webview.WebViewFragment;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.ui.PictureBackgroundLoader;

/**
 * The login screen (the target of the ru.pelraro.auth.LOGIN and com.my.auth.LOGIN_SMS
 * intents): the service chooser, then the sign-in of the service picked, over the app's picture
 * background. Whether hints of the intent are followed or the plain chooser is shown is the
 * "simple sign-in" experiment's choice.
 */
public class MailRuLoginActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView background = (ImageView) findViewById(R.id.picture_background);
        if (background != null) {
            PictureBackgroundLoader.create(this, background, R.color.main_background_color).loadBackground();
        }
    }

    /**
     * An Outlook sign-in asked for goes to its page at once, over the chooser when the device is
     * in the experiment; any other start shows the chooser and lets the experiment decide whether
     * the intent's hints are followed.
     */
    @Override
    protected void setupContent() {
        LoginExperiment experiment = new LoginExperiment();
        if (isOutlookRequest()) {
            experiment.runOutlookExperiment(this);
            startRegistrationLogin();
        } else {
            addLoginFragment();
            experiment.runExperiment(this);
        }
    }

    private boolean isOutlookRequest() {
        String service = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        for (EmailServiceResources.MailServiceResources resources : EmailServiceResources.MailServiceResources.values()) {
            if (resources.getService().equals(service)) {
                return resources.isOutlookDomain();
            }
        }
        return false;
    }

    /**
     * Follows the hints of the intent: a MyCom registration, a service with a login, or an
     * account type.
     */
    public void startRegistrationLogin() {
        handleIntentExtras();
    }

    @Override
    protected ServiceChooserFragment createChooserFragment() {
        return new ServiceChooserFragment();
    }

    /**
     * A new MyCom mailbox ("REGISTER_NEW_MYCOM_ACCOUNT") is registered by phone: the confirmation
     * screen's code step confirms the number first. Otherwise the MyCom sign-in form.
     */
    @Override
    protected void loginMyCom() {
        if (getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false)) {
            getIntent().removeExtra("REGISTER_NEW_MYCOM_ACCOUNT");
            startActivityForResult(new Intent(this, ConfirmationMailRuActivity.class)
                    .putExtra("confirmation_action", "confirmation_code_action"), AbstractRegistrationFragment.REQUEST_CONFIRM);
        } else {
            super.loginMyCom();
        }
    }

    /**
     * The phone is confirmed: the new mailbox's form follows (RegistrationPhoneActivity, with the
     * phone and its token), which adds the account and answers the account request; its result
     * ends this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AbstractRegistrationFragment.REQUEST_CONFIRM && resultCode == RESULT_OK) {
            startActivityForResult(new Intent(this, RegistrationPhoneActivity.class).putExtras(data).putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    (Parcelable) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)), 3465);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Fragment createMyComFragment() {
        return new LoginScreenFragment();
    }

    @Override
    protected Fragment createServiceFragment() {
        return new LoginScreenFragment();
    }

    @Override
    protected Fragment createGoogleFragment() {
        return new GoogleAuthFragment();
    }

    @Override
    protected Fragment createWebViewFragment() {
        return new WebViewFragment();
    }

    @Override
    protected AuthDelegate createDelegate() {
        return new BaseAuthDelegate<>();
    }
}
