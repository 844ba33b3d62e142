package ru.pelraro.mailbox.cmd.server;

/**
 * What an auth or session failure is about: the account and the protocol whose session failed.
 */
public class ErrorInfo {

    private final String mAccountName;
    private final CommandProtocol mProtocol;

    public ErrorInfo(String accountName, CommandProtocol protocol) {
        mAccountName = accountName;
        mProtocol = protocol;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public CommandProtocol getProtocol() {
        return mProtocol;
    }

    public SessionProvider getSessionProvider() {
        return new SessionProvider(mProtocol);
    }

    /**
     * The protocol family that holds the failed session, known by its api name.
     */
    public static class SessionProvider {
        private final CommandProtocol mProtocol;

        SessionProvider(CommandProtocol protocol) {
            mProtocol = protocol;
        }

        /**
         * The api name, e.g. "IMAP"; null when the failure names no protocol.
         */
        public String getName() {
            return mProtocol == null ? null : CommandProtocol.Attributes.apiName(mProtocol);
        }
    }
}
