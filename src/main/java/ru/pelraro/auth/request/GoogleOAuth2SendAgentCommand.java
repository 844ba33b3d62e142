/*
 * Passes the refresh token, access token and client id unchanged to OAuthSendAgentRequest; this
 * subclass adds only its own log tag.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GoogleOauth2SendAgentRequest", logLevel = Level.V)
public class GoogleOAuth2SendAgentCommand extends OAuthSendAgentRequest {

    public GoogleOAuth2SendAgentCommand(Context context, ApiSettings apiSettings, String refreshToken, String accessToken, String clientId) {
        super(context, apiSettings, refreshToken, accessToken, clientId);
    }
}
