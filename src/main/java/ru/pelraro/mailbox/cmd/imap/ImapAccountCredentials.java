/*
 * Immutable value object holding a login, a password and optional incoming and outgoing endpoints,
 * built only through its Builder. build() requires login and password, so equals and hashCode use
 * them without null checks. The endpoints may be null and are compared null-safely.
 */
package ru.pelraro.mailbox.cmd.imap;

class ImapAccountCredentials {
    private final String login;
    private final String password;
    private final Endpoint incomingEndpoint;
    private final Endpoint outgoingEndpoint;

    /**
     * Private so that every instance passes through Builder.build and its login and password
     * checks.
     */
    private ImapAccountCredentials(String login, String password, Endpoint incomingEndpoint, Endpoint outgoingEndpoint) {
        this.login = login;
        this.password = password;
        this.incomingEndpoint = incomingEndpoint;
        this.outgoingEndpoint = outgoingEndpoint;
    }

    public Endpoint getIncomingEndpoint() {
        return incomingEndpoint;
    }

    public Endpoint getOutgoingEndpoint() {
        return outgoingEndpoint;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector for the four fields; each setter returns the builder for chaining, and any
     * field left unset stays null.
     */
    public static class Builder {
        private String login;
        private String password;
        private Endpoint incomingEndpoint;
        private Endpoint outgoingEndpoint;

        private Builder() {

        }

        public Builder setLogin(String login) {
            this.login = login;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setIncomingEndpoint(Endpoint incomingEndpoint) {
            this.incomingEndpoint = incomingEndpoint;
            return this;
        }

        public Builder setOutgoingEndpoint(Endpoint outgoingEndpoint) {
            this.outgoingEndpoint = outgoingEndpoint;
            return this;
        }

        public ImapAccountCredentials build() {
            // Login is checked before password, so when both are missing the exception names
            // Login.
            requireSet(login, "Login"); //NON-NLS
            requireSet(password, "Password"); //NON-NLS
            return new ImapAccountCredentials(login, password, incomingEndpoint, outgoingEndpoint);
        }

        private void requireSet(String value, String name) {
            if (value == null) {
                // The message reads, for example, "Password should be set".
                throw new NullPointerException(name + " should be set"); //NON-NLS
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImapAccountCredentials that = (ImapAccountCredentials) o;

        // Equal only when all four fields match; a null endpoint equals only a null endpoint.
        return login.equals(that.login)
                && password.equals(that.password)
                && !(outgoingEndpoint != null ? !outgoingEndpoint.equals(that.outgoingEndpoint) : that.outgoingEndpoint != null)
                && !(incomingEndpoint != null ? !incomingEndpoint.equals(that.incomingEndpoint) : that.incomingEndpoint != null);

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, each step multiplying by 31, and a null endpoint
        // contributes 0, so equal objects get equal hashes.
        int result = login.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + (outgoingEndpoint != null ? outgoingEndpoint.hashCode() : 0);
        result = 31 * result + (incomingEndpoint != null ? incomingEndpoint.hashCode() : 0);
        return result;
    }
}
