/*
 * A stand-in for the app's own mail service (its hosts: auth, registration, mail_api,
 * new_mail_api, push, avatar, attach, ...): not the real service, which this machine cannot
 * reach, but a small HTTP server on 127.0.0.1 that keeps the service's state in memory and
 * computes each answer from that state and the request, as the app's commands and parsers in
 * src/main read them. Started by the launcher and the tests; not part of the app.
 */
package mailservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MailService {

    public interface Handler {
        Answer handle(Call call) throws Exception;
    }

    /** Thrown by Call.requireAccount: the request has no live session. */
    static class NoSession extends RuntimeException {
    }

    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final Accounts mAccountsPart;
    /** The IMAP server of the outside mailboxes (the launcher's GreenMail), or null: a sign-in checks their passwords there. */
    public InetSocketAddress imap;
    private HttpServer mServer;

    public MailService() {
        mAccountsPart = new Accounts(this);
        new Mail(this);
        new Services(this);
    }

    public MailService start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Answers the exact path; a path that ends in "/" answers each path under it that has no handler of its own. */
    public void on(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    private static String key(String login) {
        return login.trim().toLowerCase(Locale.ROOT);
    }

    public Account account(String login) {
        return login == null ? null : mAccounts.get(key(login));
    }

    public Collection<Account> accounts() {
        return mAccounts.values();
    }

    public Account addAccount(String login, String password) {
        Account account = new Account(key(login), password);
        mAccounts.put(account.login, account);
        return account;
    }

    public void removeAccount(String login) {
        mAccounts.remove(key(login));
    }

    public void say(String line) {
        System.out.println("[mail service] " + line);
    }

    /** The account whose session, access token or refresh token this is, or null. */
    Account bySession(String token) {
        for (Account account : token == null ? Collections.<Account>emptyList() : mAccounts.values()) {
            if (account.sessions.contains(token) || account.tokens.contains(token)) {
                return account;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        Call call = null;
        try {
            call = new Call(this, exchange);
            Handler handler = mHandlers.get(call.path());
            for (String prefix = call.path(); handler == null && prefix.lastIndexOf('/') > 0; ) {
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
                handler = mHandlers.get(prefix + "/");
            }
            if (handler == null) {
                say("no answer for " + call.method() + " " + call.path());
                answer = Answer.status(404);
            } else {
                answer = handler.handle(call);
            }
        } catch (NoSession e) {
            answer = mAccountsPart.noSession(call);
        } catch (Exception e) {
            say("failed: " + exchange.getRequestURI() + ": " + e);
            answer = Answer.status(500);
        }
        for (String[] header : answer.headers) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        if (answer.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        exchange.sendResponseHeaders(answer.code, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.bytes);
        }
    }
}
