/*
 * Builds an OAuthCodeRequest whose params mix two OAuthParams. The client id, secret and scope
 * come from oAuthParams, appParams supplies only its client id, and the fixed value
 * oauth2_google_token is passed last.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GoogleOAuthCodeRequest", logLevel = Level.V)
public class GoogleOAuthCodeCommand extends OAuthCodeRequest<OAuthCodeRequest.CodeParams> {
    private static final Log log = Log.getLog(GoogleOAuthCodeCommand.class);

    public GoogleOAuthCodeCommand(Context context, ApiSettings settings, OAuthParams appParams, String authCode, OAuthParams oAuthParams) {
        // Both OAuthParams arguments must be non-null, since getters are called on each while the
        // params are built.
        super(context, settings, new OAuthCodeRequest.CodeParams(
                oAuthParams.getClientId(),
                oAuthParams.getClientSecret(),
                authCode,
                oAuthParams.getScope(),
                appParams.getClientId(),
                "oauth2_google_token")
        );
    }
}
