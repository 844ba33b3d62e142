package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Trades the refresh token of an account signed in through the auth service's agent (the one
 * the params carry, else the stored one) for a sign-in code, at cgi-bin/oauth2_yahoo_token.
 */
public class AgentRefreshRequest extends YahooOAuthCodeRequest implements RefreshRequest<YahooOAuthCodeRequest.YahooOAuthCodeParams> {

    public AgentRefreshRequest(Context context, ApiSettings apiSettings, String accountName, OAuthParams params) {
        super(context, apiSettings, OAuthParams.APP,
                Authenticator.getRefreshToken(context, accountName, params), params);
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new RefreshRequest.Result(parseCode(response));
    }
}
