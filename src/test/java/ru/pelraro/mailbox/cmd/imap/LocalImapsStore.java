package ru.pelraro.mailbox.cmd.imap;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

import com.sun.mail.imap.IMAPSSLStore;

/**
 * Test stand-in for name resolution (registered for "imaps" by META-INF/javamail.providers of the
 * tests): the app's IMAP store, which connects to a local server (sServer, or the GreenMail of
 * {@link #start}) instead of the provider's host when a test has set one, and trusts its
 * certificate. Otherwise a plain IMAPSSLStore.
 * Tests that start it need @ConscryptMode(OFF): GreenMail's TLS asks for ciphers Conscrypt lacks.
 */
public class LocalImapsStore extends IMAPSSLStore {

    static volatile InetSocketAddress sServer;

    private static GreenMail sGreenMail;

    public LocalImapsStore(Session session, URLName url) {
        super(session, url);
        if (sServer != null) {
            session.getProperties().setProperty("mail.imaps.ssl.trust", "*");
        }
    }

    @Override
    protected synchronized boolean protocolConnect(String host, int port, String user, String password)
            throws MessagingException {
        InetSocketAddress server = sServer;
        return server == null ? super.protocolConnect(host, port, user, password)
                : super.protocolConnect(server.getHostString(), server.getPort(), user, password);
    }

    /**
     * Starts GreenMail (IMAPS on a free port of 127.0.0.1) with one user, where every IMAP account
     * of the app connects from now on.
     */
    public static GreenMail start(String login, String password) {
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS);
        imaps.setServerStartupTimeout(30000);
        GreenMail server = new GreenMail(imaps);
        server.start();
        server.setUser(login, login, password);
        sGreenMail = server;
        sServer = new InetSocketAddress("127.0.0.1", server.getImaps().getPort());
        return server;
    }

    public static void deliver(String login, String subject, String body) throws Exception {
        String message = "From: Ann <ann@example.org>\r\nTo: " + login + "\r\nSubject: " + subject + "\r\n"
                + "Date: Mon, 1 Jan 2024 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n" + body + "\r\n";
        sGreenMail.getUserManager().getUser(login).deliver(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(message.getBytes("UTF-8"))));
    }

    public static void stop() {
        GreenMail server = sGreenMail;
        sServer = null;
        sGreenMail = null;
        if (server != null) {
            server.stop();
        }
    }
}
