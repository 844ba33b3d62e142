/*
 * Refresh-token login against the oauth2_google_token path: it wraps the refresh token and OAuth
 * client data in BaseOAuthLoginParams and inherits the X-Auth-URI result handling.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;

@ApiPath("oauth2_google_token")
public class GoogleOAuthTokenCommand extends BaseOAuthLoginCommand<BaseOAuthLoginCommand.BaseOAuthLoginParams> {

    public GoogleOAuthTokenCommand(Context context, ApiSettings apiSettings, String refreshToken, OAuthParams params) {
        super(context, apiSettings, new BaseOAuthLoginParams(params, refreshToken));
    }
}
