package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in steps against a local server of the auth service (host "registration" pointed at it by
 * its preferences) with answers the mail service stand-in does not give: a "second_step" answer
 * gives the token that continues it; a device Google account and a Yahoo sign-in keep what their
 * exchanges give. (Sign-in with a good and a wrong password: ru.pelraro.mailapp.SignInTest,
 * against the mail service stand-in.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {

    private HttpServer mServer;
    private String mAnswer;
    private String mCookie;
    private String mRequest;
    private final List<String> mGoogleRequests = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/cgi-bin/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequest = exchange.getRequestURI().getRawQuery() + "&" + read(exchange.getRequestBody());
                if (mCookie != null) {
                    exchange.getResponseHeaders().add("Set-Cookie", mCookie);
                }
                byte[] body = mAnswer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                mGoogleRequests.add(path + "?" + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
                byte[] body = (path.startsWith("/cgi-bin/") ? "{\"status\":\"ok\",\"code\":\"code-g\"}"
                        : "{\"email\":\"bob@gmail.com\",\"access_token\":\"access-g\",\"refresh_token\":\"refresh-g\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        mServer.start();
        Application app = RuntimeEnvironment.application;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ru.pelraro.preference_scheme_registration", "http")
                .putString("ru.pelraro.preference_host_registration", "127.0.0.1:" + mServer.getAddress().getPort())
                .putString("ru.pelraro.preference_scheme_google_apis", "http")
                .putString("ru.pelraro.preference_host_google_apis", "127.0.0.1:" + mServer.getAddress().getPort())
                .commit();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return URLDecoder.decode(out.toString("UTF-8"), "UTF-8");
    }

    private Bundle signIn() throws NetworkErrorException {
        return Authenticator.Type.DEFAULT.getMPopStrategy().authenticate(RuntimeEnvironment.application,
                new AccountCredentials("ann@pelraro.ru", "secret"), new Bundle());
    }

    @Test
    public void secondStepAnswerContinuesWithItsToken() throws Exception {
        mAnswer = "{\"status\":\"second_step\",\"body\":{\"token\":\"t-1\",\"hint\":\"+7***12\"}}";

        Bundle result = signIn();

        assertTrue(result.getBoolean(Authenticator.EXTRA_SECOND_STEP));
        assertEquals("t-1", result.getString(Authenticator.EXTRA_SECOND_STEP_TOKEN));
        assertEquals("+7***12", result.getString(Authenticator.EXTRA_SECOND_STEP_HINT));
    }

    @Test
    @Config(shadows = DeviceGoogleAuth.class, instrumentedPackages = "com.google.android.gms.auth")
    public void deviceGoogleAccountKeepsTheRefreshTokenOfTheExchange() throws Exception {
        mAnswer = "{\"status\":\"ok\",\"body\":{\"login\":\"bob@gmail.com\"}}";
        mCookie = "Mpop=session-g; path=/; domain=.pelraro.ru";
        Bundle extras = new Bundle();
        extras.putBoolean(Authenticator.EXTRA_GOOGLE_ACCOUNT, true);

        Bundle result = Authenticator.Type.OAUTH.getMPopStrategy().authenticate(RuntimeEnvironment.application,
                new AccountCredentials(null, "bob@gmail.com"), extras);

        assertTrue(mGoogleRequests.toString(), mGoogleRequests.get(0).contains("scope=https://mail.google.com/")
                && mGoogleRequests.get(0).contains("client_id=gmail.google.mail.app.google"));
        assertTrue(mGoogleRequests.toString(), mGoogleRequests.get(1).contains("refresh_token=refresh-g"));
        assertTrue(mRequest, mRequest.contains("code=code-g") && mRequest.contains("access_token=access-g"));
        assertEquals("session-g", result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("refresh-g", result.getString("password"));
    }

    @Test
    public void yahooSignInTakesTheLoginTheServiceNames() throws Exception {
        mAnswer = "{\"status\":\"ok\",\"body\":{}}";
        mCookie = "Mpop=session-y; path=/; domain=.pelraro.ru";
        Bundle extras = new Bundle();
        extras.putBoolean(Authenticator.EXTRA_OAUTH_CODE, true);

        Bundle result = Authenticator.Type.YAHOO_OAUTH.getMPopStrategy().authenticate(RuntimeEnvironment.application,
                new AccountCredentials(null, "yahoo-code"), extras);

        assertTrue(mGoogleRequests.toString(), mGoogleRequests.get(1).contains("refresh_token=refresh-g"));
        assertEquals(AccountManager.ERROR_CODE_INVALID_RESPONSE, result.getInt(AccountManager.KEY_ERROR_CODE));

        // an outside mailbox the service registers first: the sign-in after goes on with the refresh token
        mAnswer = "{\"status\":\"doregistration\",\"body\":{\"login\":\"bob@yahoo.com\",\"token\":\"d-1\"}}";
        result = Authenticator.Type.YAHOO_OAUTH.getMPopStrategy().authenticate(RuntimeEnvironment.application,
                new AccountCredentials(null, "yahoo-code"), extras);
        assertEquals("d-1", ((DoregistrationParameter) result.getSerializable(Authenticator.EXTRA_DOREGISTRATION)).getToken());
        assertEquals("refresh-g", result.getString("password"));

        // the service names the account: it signs in as a Yahoo one
        mAnswer = "{\"status\":\"ok\",\"body\":{\"login\":\"bob@yahoo.com\"}}";
        result = Authenticator.Type.YAHOO_OAUTH.getMPopStrategy().authenticate(RuntimeEnvironment.application,
                new AccountCredentials(null, "yahoo-code"), extras);
        assertEquals("bob@yahoo.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("YAHOO_OAUTH", result.getString("mailru_accountType"));
    }

    /**
     * The device's Google accounts service, which the host has not: a token for any account.
     */
    @Implements(GoogleAuthUtil.class)
    public static class DeviceGoogleAuth {
        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            return "device-token-" + accountName;
        }

        @Implementation
        public static void invalidateToken(Context context, String token) {
        }
    }
}
