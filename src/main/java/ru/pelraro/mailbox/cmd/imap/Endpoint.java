/*
 * Connection target for IMAP: host, port and transport security, plus a mutable authentication
 * mechanism that starts as PLAIN.
 */
package ru.pelraro.mailbox.cmd.imap;

class Endpoint {

    private final String host;
    private final int port;
    private final Auth auth;
    private AuthMechanism mechanism;

    public Endpoint(String host, int port, Auth auth) {
        this.port = port;
        this.host = host;
        this.auth = auth;
        mechanism = AuthMechanism.PLAIN;
    }

    public void setMechanism(AuthMechanism mechanism) {
        this.mechanism = mechanism;
    }

    public AuthMechanism getMechanism() {
        return mechanism;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public Auth getAuth() {
        return auth;
    }

    @Override
    public String toString() {
        return "Endpoint{" +
                host + ":" + port + "" +
                ", " + auth +
                '}';
    }

    /**
     * The mechanism takes no part in equality, hashing or toString, so endpoints that differ only
     * in mechanism are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Endpoint endpoint = (Endpoint) o;

        // host and auth are dereferenced here and in hashCode, so both must be non-null.
        return port == endpoint.port && host.equals(endpoint.host) && auth == endpoint.auth;

    }

    @Override
    public int hashCode() {
        int result = port;
        result = 31 * result + host.hashCode();
        result = 31 * result + auth.hashCode();
        return result;
    }
    
    public enum Auth {SSL, TLS}


    public enum AuthMechanism {
        PLAIN,
        XOAUTH2,
        ATOKEN
    }
}
