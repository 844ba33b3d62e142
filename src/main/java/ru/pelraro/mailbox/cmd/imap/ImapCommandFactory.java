/*
 * Supplies only the token-loading command for IMAP accounts; every other factory method throws a
 * RuntimeException. createCommand wraps the account name in an Account of a fixed type and asks
 * AccountAuthAdapter for its auth type. It picks a token type from that auth type and returns a
 * TokenLoadCommand holding the account name and the token type.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.mailbox.cmd.server.TokenLoadCommand;

public class ImapCommandFactory implements CommandProtocol.ApiFactory {

    @Override
    public BaseCommand<?, CommandStatus<?>> createCommand(Context context, String account) {
        final Account acc = new Account(account, "gmail.google.mail.app");
        // A DEFAULT auth type selects the plain "ru.pelraro" name; any other value, including
        // null, selects the oauth2 direct-access name.
        String authName = new AccountAuthAdapter(context).getAuthType(acc) == Authenticator.Type.DEFAULT
                ? "ru.pelraro" : "ru.pelraro.oauth2.direct_access";
        final String credentials = ru.pelraro.auth.AuthTokens.tokenType("ru.pelraro.mailapp", authName);
        return new TokenLoadCommand(context, new TokenLoadCommand.TokenParams(account, credentials));
    }

    @Override
    public NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate responseDelegate) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public CommandProtocol.FileHolder createFileHolder(NetworkCommand command) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public ApiSettings createApiSettings(Context context) {
        throw new RuntimeException("Not supported");
    }
}
