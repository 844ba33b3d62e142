package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.MailService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The account authenticator: adding or renewing an account opens the login screen of the right
 * service, a kept token is served (also for a client-scoped type), an account without token and
 * credential goes back to the login screen, and an address signs in by its provider's type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticatorTest {

    private Application mApp;
    private Authenticator mAuthenticator;
    private final Account mAccount = new Account("ann@pelraro.ru", Authenticator.ACCOUNT_TYPE);

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.application;
        mAuthenticator = new Authenticator(mApp);
    }

    @Test
    public void addAccountOpensTheLoginScreenOfTheService() {
        Bundle options = new Bundle();
        options.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.MYCOM.getService());
        Intent sms = mAuthenticator.addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, options)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.my.auth.LOGIN_SMS", sms.getAction());
        assertEquals(Authenticator.ACCOUNT_TYPE, sms.getStringExtra("mailru_accountType"));
    }

    @Test
    public void keptTokenIsServedForItsKind() {
        AccountManager manager = AccountManager.get(mApp);
        manager.addAccountExplicitly(mAccount, "secret", null);
        manager.setAuthToken(mAccount, "ru.pelraro.oauth2.access", "access-1");

        Bundle plain = mAuthenticator.getAuthToken(null, mAccount, "ru.pelraro.oauth2.access", null);
        assertEquals("access-1", plain.getString(AccountManager.KEY_AUTHTOKEN));
        Bundle scoped = mAuthenticator.getAuthToken(null, mAccount, "other.client:ru.pelraro.oauth2.access", null);
        assertEquals("access-1", scoped.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("access-1", mAuthenticator.getAuthToken(mAccount, "ru.pelraro.oauth2.access"));
    }

    @Test
    public void accountWithoutTokenOrCredentialSignsInAgainOnTheLoginScreen() {
        AccountManager.get(mApp).addAccountExplicitly(mAccount, null, null);

        Bundle result = mAuthenticator.getAuthToken(null, mAccount, "ru.pelraro", null);

        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("ru.pelraro.auth.LOGIN", login.getAction());
        assertEquals("ann@pelraro.ru", login.getStringExtra("add_account_login"));
    }

    @Test
    public void addressSignsInByItsProvidersType() {
        assertEquals(Authenticator.Type.OAUTH, Authenticator.getAccountType("bob@gmail.com", null));
        assertEquals(Authenticator.Type.OUTLOOK_OAUTH, Authenticator.getAccountType("bob@hotmail.com", null));
        assertEquals(Authenticator.Type.YAHOO_OAUTH, Authenticator.getAccountType("bob@yahoo.com", null));
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.getAccountType("bob@pelraro.ru", null));
        assertEquals(Authenticator.Type.SMS, Authenticator.getAccountType("bob@pelraro.ru", "SMS"));
        assertEquals("my.com", Authenticator.getDomain("Bob@My.com"));
        assertTrue(Authenticator.isValidCredentials("bob@pelraro.ru", "x"));
        assertFalse(Authenticator.isValidCredentials("bob", "x"));
    }

    @Test
    public void oauthAccountGetsTheProvidersAccessTokenForImap() throws Exception {
        MailService service = AppLauncher.startMailService("ann@pelraro.ru:secret");
        try {
            String refresh = new JSONObject(read(service, "/oauth/token", "grant_type=password&username=ann@pelraro.ru&password=secret", null))
                    .getString("refresh_token");
            AccountManager manager = AccountManager.get(mApp);
            manager.addAccountExplicitly(mAccount, refresh, null);
            manager.setUserData(mAccount, "type", Authenticator.Type.OUTLOOK_OAUTH.toString());

            Bundle result = mAuthenticator.getAuthToken(null, mAccount, "ru.pelraro.oauth2.direct_access", null);

            // the service's access token for the kept refresh token: the service takes it
            String access = result.getString(AccountManager.KEY_AUTHTOKEN);
            assertTrue(access, read(service, "/api/v1/user/short", null, access).contains("\"status\":200"));
        } finally {
            service.stop();
        }
    }

    private static String read(MailService service, String path, String form, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + service.host() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
