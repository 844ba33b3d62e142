package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.smtp.SMTPTransport;

import java.net.InetSocketAddress;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * Test stand-in for name resolution (registered for "smtp" by META-INF/javamail.providers of the
 * tests): the app's SMTP transport, which connects to a local server instead of the provider's
 * host when a test has set one, and trusts that server's certificate. Otherwise a plain
 * SMTPTransport.
 */
public class LocalSmtpTransport extends SMTPTransport {

    static volatile InetSocketAddress sServer;

    public LocalSmtpTransport(Session session, URLName url) {
        super(session, url);
        if (sServer != null) {
            session.getProperties().setProperty("mail.smtp.ssl.trust", "*");
        }
    }

    @Override
    protected synchronized boolean protocolConnect(String host, int port, String user, String password)
            throws MessagingException {
        InetSocketAddress server = sServer;
        return server == null ? super.protocolConnect(host, port, user, password)
                : super.protocolConnect(server.getHostString(), server.getPort(), user, password);
    }
}
