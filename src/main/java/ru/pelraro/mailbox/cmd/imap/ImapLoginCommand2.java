/*
 * Resolves IMAP and SMTP connection credentials for a login. It looks up the mail provider by the
 * domain after the last '@' and builds an Android Account for the login. It then asks the account
 * helper whether the account uses OAuth and for its token, and picks one incoming and one outgoing
 * endpoint whose auth mechanism must match that OAuth choice. Any AuthException raised along the
 * way becomes a NO_AUTH status instead of propagating.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ApiFactories;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;

@CommandProtocol(name = "IMAP", factory = ApiFactories.ApiFactoryProvider.class)
class ImapLoginCommand2 extends BaseCommand<String, CommandStatus<ImapAccountCredentials>> {
    private final Context context;
    private final ImapAccountHelper authProvider;

    public ImapLoginCommand2(Context context, String login) {
        super(login);
        this.context = context;
        // Default helper backed by AccountAuthAdapter; the other constructor lets a caller supply
        // its own helper.
        authProvider = new AccountAuthAdapter(context);
    }


    public ImapLoginCommand2(Context context, String login, ImapAccountHelper authProvider) {
        super(login);
        this.context = context;
        this.authProvider = authProvider;
    }

    @Override
    protected CommandStatus<ImapAccountCredentials> onExecute() {
        return buildResult();
    }

    protected CommandStatus<ImapAccountCredentials> buildResult() {
        try {
            // The OAuth flag comes from the account and is needed both to fetch the token and to
            // validate endpoint mechanisms, so the account must be built first.
            MailProvider mailProvider = findDomainInfo();
            Account account = createAccount();
            boolean oauth = isOAuthAccount(account);
            CommandStatus<ImapAccountCredentials> status = new CommandStatus.OK<ImapAccountCredentials>(
                    ImapAccountCredentials.builder()
                            .setLogin(getParams())
                            .setPassword(getPassword(account, oauth))
                            .setIncomingEndpoint(selectEndpoint(mailProvider.getIncomingServers(), oauth))
                            .setOutgoingEndpoint(selectEndpoint(mailProvider.getOutgoingServers(), oauth))
                            .build()
            );
            return status;
        } catch (AuthException e) {
            // Only AuthException is caught here. The error info records the login and the IMAP
            // protocol name and nothing more.
            return new CommandStatus.NO_AUTH<ImapAccountCredentials>(new ServerErrorInfo(getParams(), ImapCommand.getCommandProtocol(), null));
        }
    }

    private void checkAuthMechanism(Endpoint.AuthMechanism authMechanism, boolean oauth) throws AuthException {
        // PLAIN and ATOKEN require a non-OAuth account, XOAUTH2 requires an OAuth account, and any
        // other mechanism is rejected outright.
        switch (authMechanism) {
            case PLAIN:
            case ATOKEN:
                if (oauth) {
                    throw new AuthException("authMechanism is " + authMechanism
                    + " but should use XOAUTH2");
                }
                break;
            case XOAUTH2:
                if (!oauth) {
                    throw new AuthException("authMechanism is " + authMechanism
                    + " but should use PLAIN or ATOKEN");
                }
                break;
            default:
                throw new AuthException("unknown authMechanism " + authMechanism
                        + ", need to add appropriate case");
        }
    }

    private Endpoint selectEndpoint(List<Endpoint> endpointList, boolean oauth) throws AuthException {
        for (Endpoint server : endpointList) {
            // The first SSL endpoint in list order is chosen, and it is the only endpoint whose
            // mechanism gets checked.
            if (server.getAuth() == Endpoint.Auth.SSL) {
                checkAuthMechanism(server.getMechanism(), oauth);
                return server;
            }
        }
        // If no endpoint uses SSL, the first entry is returned without the mechanism check. An
        // empty list makes get(0) throw IndexOutOfBoundsException.
        return endpointList.get(0);
    }

    private MailProvider findDomainInfo() throws AuthException {
        // The text after the last '@' becomes the domain; a login with no '@' is used whole.
        final String[] parts = getParams().split("@");
        final String domain = parts[parts.length - 1];
        try {
            ProviderRepository providerRepository = new ProviderRepository(context);
            MailProvider provider = providerRepository.findProviderInfo(domain);
            // A missing provider and a repository search failure are both reported as
            // AuthException.
            if (provider == null) {
                throw new AuthException("No domain info found for " + getParams());
            }
            return provider;
        } catch (ProvidersInfoStorage.SearchException e) {
            throw new AuthException(e);
        }
    }

    private String getPassword(final Account account, boolean oauth) throws AuthException {
        String password = authProvider.getToken(account, oauth);
        // A null token clears the account's stored credentials through the helper before the
        // failure is raised.
        if (password == null) {
            authProvider.clearCredentials(account);
            throw new AuthException("Password not found for " + getParams());
        }
        return password;
    }

    private boolean isOAuthAccount(Account account) throws AuthException {
        Authenticator.Type type = authProvider.getAuthType(account);
        // DEFAULT means password login and the three OAuth types mean token login. Any other type
        // falls out of the switch and is rejected.
        switch (type) {
            case DEFAULT:
                return false;
            case OAUTH:
            case OUTLOOK_OAUTH:
            case YAHOO_OAUTH:
                return true;
        }
        throw new AuthException("Account type " + type
                + " not supported for IMAP login");
    }

    @NonNull
    private Account createAccount() {
        // Builds an Account value from the login and a fixed account type string. Constructing an
        // Account does not register anything with the account manager.
        return new Account(getParams(), "gmail.google.mail.app");
    }

    public ImapAccountHelper getAuthProvider() {
        return authProvider;
    }

    /**
     * Checked failure signal that buildResult turns into a NO_AUTH status.
     */
    static class AuthException extends Exception {
        private static final long serialVersionUID = 7593781105084748308L;

        public AuthException(Throwable throwable) {
            super(throwable);
        }

        public AuthException(String message) {
            super(message);
        }
    }
}
