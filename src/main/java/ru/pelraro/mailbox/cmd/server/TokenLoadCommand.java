package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Gets the auth token of one type for an account from the account manager: OK with the token,
 * or NO_AUTH when the account has none (it is not signed in, or its credentials were refused).
 */
@ExecutionPool(pool = "NETWORK")
@LogConfig(logLevel = Level.D, logTag = "TokenLoadCommand")
public class TokenLoadCommand extends BaseCommand<TokenLoadCommand.TokenParams, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(TokenLoadCommand.class);

    private final Context mContext;

    public TokenLoadCommand(Context context, TokenParams params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        TokenParams params = getParams();
        Account account = new Account(params.getLogin(), "gmail.google.mail.app");
        String token = null;
        try {
            token = Authenticator.getInstance(mContext.getApplicationContext()).getAuthToken(account, params.getTokenType());
        } catch (RuntimeException e) {
            LOG.e("Can't get token " + params.getTokenType() + " for " + params.getLogin(), e);
        }
        if (token == null) {
            return new CommandStatus.NO_AUTH<String>(new ServerErrorInfo(params.getLogin(), null, params.getTokenType()));
        }
        return new CommandStatus.OK<String>(token);
    }

    /**
     * The account login and the token type.
     */
    public static class TokenParams {
        private final String mLogin;
        private final String mTokenType;

        public TokenParams(String login, String tokenType) {
            mLogin = login;
            mTokenType = tokenType;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getTokenType() {
            return mTokenType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TokenParams that = (TokenParams) o;
            return (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null)
                    && (mTokenType != null ? mTokenType.equals(that.mTokenType) : that.mTokenType == null);
        }

        @Override
        public int hashCode() {
            int result = mLogin != null ? mLogin.hashCode() : 0;
            return 31 * result + (mTokenType != null ? mTokenType.hashCode() : 0);
        }
    }
}
