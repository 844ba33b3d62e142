package ru.pelraro;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Checks at start that the system knows the app's account authenticator (account type
 * gmail.google.mail.app), without which no account can be added; a missing one is logged as an
 * error.
 */
@LogConfig(logLevel = Level.E, logTag = "VerificationSetup")
class VerificationSetup implements MailApplication.ApplicationInitializer {

    private static final Log LOG = Log.getLog(VerificationSetup.class);
    static final String ACCOUNT_TYPE = "gmail.google.mail.app";

    @Override
    public void initialize(MailApplication application) {
        if (!isAuthenticatorKnown(AccountManager.get(application).getAuthenticatorTypes())) {
            LOG.e("No account authenticator for " + ACCOUNT_TYPE + "; accounts cannot be added");
        }
    }

    static boolean isAuthenticatorKnown(AuthenticatorDescription[] descriptions) {
        if (descriptions != null) {
            for (AuthenticatorDescription description : descriptions) {
                if (ACCOUNT_TYPE.equals(description.type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
