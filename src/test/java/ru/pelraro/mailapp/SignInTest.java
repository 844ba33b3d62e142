package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.SignedIn;

/**
 * The login screen the authenticator opens, and what a succeeded sign-in leaves: the account in
 * AccountManager with its password, type and session, its profile among the app's accounts, and
 * the screen ended with the account as its result.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void succeededSignInAddsTheAccount() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // The login screen comes after the start, when the app's accounts are read.
        SignedIn.dataManager();
        Intent login = new Authenticator(app).addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        final MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class, login).setup().get();
        assertNotNull(activity.getLoginFragment2());

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, "user@pelraro.ru");
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, "mpop-session");
        result.putString(AccountManager.KEY_PASSWORD, "secret");
        result.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
        activity.onResult(result);
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        Account account = new Account("user@pelraro.ru", Authenticator.ACCOUNT_TYPE);
        AccountManager manager = AccountManager.get(app);
        assertEquals("secret", manager.getPassword(account));
        assertEquals("mpop-session", manager.peekAuthToken(account, "ru.pelraro"));
        assertEquals("DEFAULT", manager.getUserData(account, "type"));
        assertNull(manager.getUserData(account, "key_unauthorized"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(app.getDataManager().getAccount("user@pelraro.ru"));
    }
}
