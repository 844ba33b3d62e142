package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A password sign-in against a local server of the auth service (host "registration" pointed at
 * it by its preferences) that answers "second_step": the result carries the token that continues
 * it. (Sign-in with a good and a wrong password: ru.pelraro.mailapp.SignInTest, against the mail
 * service stand-in.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {

    private HttpServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/cgi-bin/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{\"status\":\"second_step\",\"body\":{\"token\":\"t-1\",\"hint\":\"+7***12\"}}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        Application app = RuntimeEnvironment.application;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ru.pelraro.preference_scheme_registration", "http")
                .putString("ru.pelraro.preference_host_registration", "127.0.0.1:" + mServer.getAddress().getPort())
                .commit();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void secondStepAnswerContinuesWithItsToken() throws Exception {
        Bundle result = Authenticator.Type.DEFAULT.getMPopStrategy().authenticate(RuntimeEnvironment.application,
                new AccountCredentials("ann@pelraro.ru", "secret"), new Bundle());

        assertTrue(result.getBoolean(Authenticator.EXTRA_SECOND_STEP));
        assertEquals("t-1", result.getString(Authenticator.EXTRA_SECOND_STEP_TOKEN));
        assertEquals("+7***12", result.getString(Authenticator.EXTRA_SECOND_STEP_HINT));
    }
}
