package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.server.UpdateProfileCommandChain;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The mail servers of an HTTP account, stood in by a local HTTP server that the host preferences
 * point the real app at: each request is logged as "METHOD /path?query | body" (decoded), and the
 * answer is the one given for the longest matching path prefix, else a plain OK of the protocol
 * (legacy array for cgi-bin, {"status":200} for api). The checknew page carries the folders.
 */
public class LocalMailServer {

    public static final String LOGIN = "user@pelraro.ru";
    public static final String FOLDERS = "[[0,\"Inbox\",1,1,-1,0,0,0,0],[950,\"Spam\",0,0,-1,0,0,0,0],"
            + "[500002,\"Trash\",0,0,-1,0,0,0,0],[500009,\"Archive\",0,0,-1,0,0,0,0],[7,\"Work\",0,0,-1,0,0,0,0],"
            + "[9,\"Secret\",0,0,-1,0,1,0,0]]";

    public final List<String> requests = new ArrayList<String>();
    public final Map<String, String> replies = new ConcurrentHashMap<String, String>();
    private final HttpServer mServer;
    public final MailApplication app;

    public LocalMailServer() throws IOException {
        app = (MailApplication) RuntimeEnvironment.getApplication();
        replies.put("/cgi-bin/checknew", "[\"AjaxResponse\",\"OK\",{},0,0,0,0,0," + FOLDERS + ",[]]");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> answer(exchange));
        mServer.start();
        String host = "127.0.0.1:" + mServer.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ru.pelraro.preference_scheme_mail_api", "http")
                .putString("ru.pelraro.preference_host_mail_api", host)
                .putString("ru.pelraro.preference_scheme_new_mail_api", "http")
                .putString("ru.pelraro.preference_host_new_mail_api", host)
                .putString("ru.pelraro.preference_scheme_push", "http")
                .putString("ru.pelraro.preference_host_push", host)
                .commit();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(exchange.getRequestURI().getRawPath()
                    + "?" + exchange.getRequestURI().getRawQuery() + " | " + body.toString("UTF-8"), "UTF-8"));
        }
        String reply = path.startsWith("/api/") ? "{\"status\":200,\"body\":{}}" : "[\"AjaxResponse\",\"OK\",{}]";
        int matched = -1;
        for (Map.Entry<String, String> entry : replies.entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getKey().length() > matched) {
                matched = entry.getKey().length();
                reply = entry.getValue();
            }
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The requests so far whose line starts with the given text.
     */
    public List<String> requests(String start) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(start)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /**
     * Signs the account in as a succeeded sign-in leaves it (AccountManager account with its
     * session, the profile among the app's accounts) and makes it the current one; its folders
     * come from the server.
     */
    public CommonDataManager signIn() throws Exception {
        final CommonDataManager dataManager = SignedIn.dataManager();
        Account account = new Account(LOGIN, "gmail.google.mail.app");
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        AccountManager.get(app).setAuthToken(account, "ru.pelraro", "session");
        AccountManager.get(app).setAuthToken(account, "ru.pelraro.mpop.token", "session");
        final MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        final boolean[] done = {false};
        dataManager.submitRequest(new UpdateProfileCommandChain(app, profile, MailContentProvider.getSessionDao(app)),
                new CommandCompleteListener2() {
                    @Override
                    public void onCommandComplete(BaseCommand cmd) {
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0] && dataManager.getAccount(LOGIN) != null);
        dataManager.setAccount(dataManager.getAccount(LOGIN));
        waitFor(() -> dataManager.getFolder(null, 7L) != null);
        return dataManager;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        SignedIn.waitFor(condition);
    }
}
