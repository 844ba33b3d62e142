package ru.pelraro.ui.writemail;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailbox.content.SignedIn;

/**
 * The mail service's web API stood in on 127.0.0.1 for the compose, share and attachment tests:
 * the app's hosts point at it, each request is kept as "METHOD uri | cookie | body", and the
 * answers are the ones set for them, else the legacy OK. Also signs an account in the way the login
 * screen does.
 */
public class LocalMailServer {

    public static final String LOGIN = "user@pelraro.ru";

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final ConcurrentLinkedQueue<String[]> mReplies = new ConcurrentLinkedQueue<String[]>();
    private final HttpServer mServer;

    public LocalMailServer(MailApplication app) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                requests.add(request + " | " + exchange.getRequestHeaders().getFirst("Cookie") + " | "
                        + read(exchange.getRequestBody()));
                String reply = "[\"AjaxResponse\",\"OK\",{}]";
                for (String[] answer : mReplies) {
                    if (request.startsWith(answer[0]) && mReplies.remove(answer)) {
                        reply = answer[1];
                        break;
                    }
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ru.pelraro.preference_scheme_mail_api", "http")
                .putString("ru.pelraro.preference_host_mail_api", getHost())
                .putString("ru.pelraro.preference_scheme_attach", "http")
                .putString("ru.pelraro.preference_host_attach", getHost())
                .commit();
    }

    /**
     * The next request whose method and path start with the prefix gets this answer.
     */
    public void answer(String prefix, String reply) {
        mReplies.add(new String[]{prefix, reply});
    }

    public String getHost() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The requests whose method and path start so.
     */
    public List<String> find(String prefix) {
        List<String> found = new CopyOnWriteArrayList<String>();
        for (String request : requests) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Signs LOGIN in through the login screen's result, as a succeeded sign-in gives it.
     */
    public static void signIn(MailApplication app) throws Exception {
        SignedIn.waitFor(() -> app.getDataManager().isInitialized());
        Intent login = new Authenticator(app).addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class, login).setup().get();
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, LOGIN);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, "mpop-session");
        result.putString(AccountManager.KEY_PASSWORD, "secret");
        result.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
        activity.onResult(result);
        SignedIn.waitFor(activity::isFinishing);
    }

    /**
     * Lets the background threads work and runs what they posted to the main thread.
     */
    public static void idle() throws InterruptedException {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
