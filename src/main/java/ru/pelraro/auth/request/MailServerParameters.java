package ru.pelraro.auth.request;

import java.io.Serializable;

/**
 * The mail server settings a user gives for an account the auth service cannot reach by itself:
 * login and password with the incoming and outgoing servers.
 */
public class MailServerParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mLogin;
    private final String mPassword;
    private final String mIncomingHost;
    private final int mIncomingPort;
    private final String mOutgoingHost;
    private final int mOutgoingPort;
    private final boolean mSsl;

    public MailServerParameters(String login, String password, String incomingHost, int incomingPort,
                                String outgoingHost, int outgoingPort, boolean ssl) {
        mLogin = login;
        mPassword = password;
        mIncomingHost = incomingHost;
        mIncomingPort = incomingPort;
        mOutgoingHost = outgoingHost;
        mOutgoingPort = outgoingPort;
        mSsl = ssl;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getIncomingHost() {
        return mIncomingHost;
    }

    public int getIncomingPort() {
        return mIncomingPort;
    }

    public String getOutgoingHost() {
        return mOutgoingHost;
    }

    public int getOutgoingPort() {
        return mOutgoingPort;
    }

    public boolean isSsl() {
        return mSsl;
    }
}
