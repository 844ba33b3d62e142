package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Trades the Google refresh token of an account (the one the params carry, else the stored
 * one) for the auth service's sign-in code, at cgi-bin/oauth2_google_token.
 */
public class GoogleRefreshRequest extends GoogleOAuthCodeCommand implements RefreshRequest<OAuthCodeRequest.CodeParams> {

    public GoogleRefreshRequest(Context context, ApiSettings apiSettings, String accountName, OAuthParams params) {
        super(context, apiSettings, OAuthParams.APP,
                Authenticator.getRefreshToken(context, accountName, params), params);
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new RefreshRequest.Result(parseCode(response));
    }
}
