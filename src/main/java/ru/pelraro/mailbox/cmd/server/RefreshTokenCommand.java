package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Gets a fresh auth token for an account: the token the account manager holds is dropped first,
 * so the authenticator makes a new one.
 */
@LogConfig(logLevel = Level.D, logTag = "RefreshTokenCommand")
public class RefreshTokenCommand extends TokenLoadCommand {

    private final Context mAppContext;

    public RefreshTokenCommand(Context context, Params params) {
        super(context, params);
        mAppContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute() {
        AccountManager manager = AccountManager.get(mAppContext);
        String oldToken = manager.peekAuthToken(new Account(getParams().getLogin(), Authenticator.ACCOUNT_TYPE), getParams().getTokenType());
        if (oldToken != null) {
            manager.invalidateAuthToken(Authenticator.ACCOUNT_TYPE, oldToken);
        }
        return super.onExecute();
    }

    /**
     * The login of the account and the token type.
     */
    public static class Params extends TokenLoadCommand.TokenParams {
        public Params(String login, String tokenType) {
            super(login, tokenType);
        }
    }
}
