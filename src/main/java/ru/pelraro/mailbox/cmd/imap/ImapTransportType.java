/*
 * Builds JavaMail sessions for the incoming IMAP-over-SSL store and the outgoing SMTP transport
 * from account credentials. Each constant picks its endpoint from the credentials.
 * createProperties turns that endpoint into mail.<protocol> properties keyed by the constant's
 * protocol name, and SMTP adds host and authentication settings to the shared set.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.support.annotation.NonNull;

import java.util.Properties;

import javax.mail.Session;

enum ImapTransportType {
    IMAP("imaps") {
        @Override
        protected Endpoint getEndpoint(ImapAccountCredentials params) {
            return params.getIncomingEndpoint();
        }
    }, SMTP("smtp") {
        @Override
        protected Endpoint getEndpoint(ImapAccountCredentials params) {
            return params.getOutgoingEndpoint();
        }

        @NonNull
        @Override
        protected Properties createProperties(ImapAccountCredentials params, Endpoint endpoint) {
            final Properties props = super.createProperties(params, endpoint);
            final String transport = getTransportName();
            // Only SMTP sets the host and the auth flag; the host comes from the outgoing
            // endpoint.
            props.setProperty("mail." + transport + ".host", getEndpoint(params).getHost());
            props.setProperty("mail." + transport + ".auth", "true");
            return props;
        }
    };

    private final String transportName;

    static {
        // Runs once when the enum class is initialized and sets a JVM-wide property that makes
        // JavaMail decode encoded attachment file names.
        System.setProperty("mail.mime.decodefilename", "true");
    }

    ImapTransportType(String transportName) {
        this.transportName = transportName;
    }


    public Session create(ImapAccountCredentials params) {
        // Session.getInstance creates a new session on each call rather than returning the shared
        // default session.
        return Session.getInstance(createProperties(params, getEndpoint(params)));
    }

    protected abstract Endpoint getEndpoint(ImapAccountCredentials params);

    @NonNull
    protected Properties createProperties(ImapAccountCredentials params, Endpoint endpoint) {
        final Properties props = new Properties();
        // Example: an IMAP endpoint on port 993 with SSL yields mail.imaps.port=993 and
        // mail.imaps.ssl.enable=true.
        props.setProperty("mail." + transportName + ".port", String.valueOf(getEndpoint(params).getPort()));
        // SSL turns on a direct TLS connection and TLS turns on the STARTTLS upgrade. Any other
        // auth value sets neither property.
        switch (endpoint.getAuth()) {
            case SSL:
                props.put("mail." + transportName + ".ssl.enable", "true");
                break;
            case TLS:
                props.put("mail." + transportName + ".starttls.enable", "true");
                break;
        }
        props.put("mail." + transportName + ".appendbuffersize", "4096");
        props.put("mail." + transportName + ".peek", "true");
        // Restricts authentication to the endpoint's mechanism, passing the enum constant's name
        // as given.
        props.put("mail." + transportName + ".auth.mechanisms", endpoint.getMechanism().name());
        return props;
    }

    public String getTransportName() {
        return transportName;
    }
}
