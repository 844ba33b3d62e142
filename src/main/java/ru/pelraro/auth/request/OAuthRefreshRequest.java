package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * Trades the OAuth refresh token of an account (the one the params carry, else the stored one)
 * for an access token at the token endpoint.
 */
public class OAuthRefreshRequest extends OAuthAccessRefreshRequest {

    public OAuthRefreshRequest(Context context, ApiSettings apiSettings, String accountName, OAuthParams params) {
        super(context, apiSettings, params, Authenticator.getRefreshToken(context, accountName, params));
    }
}
