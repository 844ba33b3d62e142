/*
 * A stand-in for the app's own mail service (its hosts: auth, registration, mail_api,
 * new_mail_api, push, avatar, attach, ...): not the real service, which this machine cannot
 * reach, but a small HTTP server on 127.0.0.1 (and, for the attachments' files that readmsg
 * links to, an HTTPS one with a self-signed certificate) that keeps the service's state in memory and
 * computes each answer from that state and the request, as the app's commands and parsers in
 * src/main read them. Started by the launcher and the tests; not part of the app.
 */
package mailservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MailService {

    public interface Handler {
        Answer handle(Call call) throws Exception;
    }

    /** The handler of the files host (attachHost): each of its paths is a file, asked for by its query. */
    public static final String FILES = "files";
    private static final char[] KEY_PASSWORD = "mailservice".toCharArray();
    private static KeyStore sKeys;

    /** Thrown by Call.requireAccount: the request has no live session. */
    static class NoSession extends RuntimeException {
    }

    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final Accounts mAccountsPart;
    /** The IMAP server of the outside mailboxes (the launcher's GreenMail), or null: a sign-in checks their passwords there. */
    public InetSocketAddress imap;
    private HttpServer mServer;
    private HttpsServer mFiles;

    public MailService() {
        mAccountsPart = new Accounts(this);
        new Mail(this);
        new Services(this);
    }

    public MailService start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> serve(exchange, null));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mFiles = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mFiles.setHttpsConfigurator(new HttpsConfigurator(tls(true)));
        mFiles.createContext("/", exchange -> serve(exchange, FILES));
        mFiles.setExecutor(mServer.getExecutor());
        mFiles.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
        mFiles.stop(0);
    }

    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The host (host:port) of the attachments' files, which the app reaches over HTTPS as the real service's. */
    public String attachHost() {
        return "127.0.0.1:" + mFiles.getAddress().getPort();
    }

    /** The stand-in's key and self-signed certificate for 127.0.0.1, made once by the JDK's keytool. */
    private static synchronized KeyStore keys() throws IOException {
        if (sKeys == null) {
            File file = File.createTempFile("mailservice", ".p12");
            file.delete();
            file.deleteOnExit();
            File log = File.createTempFile("mailservice", ".log");
            log.deleteOnExit();
            try {
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                        "-alias", "mailservice", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "30",
                        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(KEY_PASSWORD)).redirectErrorStream(true)
                        .redirectOutput(log).start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in, KEY_PASSWORD);
                }
                sKeys = keys;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return sKeys;
    }

    /**
     * TLS with the stand-in's key (the server's), or trusting its certificate: the device's trust,
     * as far as the app's connections to the stand-in go.
     */
    private static SSLContext tls(boolean server) throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keys(), KEY_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(keys());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(server ? keys.getKeyManagers() : null, server ? null : trust.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static SSLContext trustingTls() throws IOException {
        return tls(false);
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

    private void serve(HttpExchange exchange, String handlerKey) throws IOException {
        Answer answer;
        Call call = null;
        try {
            call = new Call(this, exchange);
            Handler handler = mHandlers.get(handlerKey != null ? handlerKey : call.path());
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
