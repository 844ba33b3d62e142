/*
 * Sends the OAuth send-agent request unchanged, passing the login, client id and refresh token
 * straight to the parent and adding only its own log tag.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "YahooOauth2SendAgentRequest")
public class YahooOauth2SendAgentRequest extends OAuthSendAgentRequest {
     public YahooOauth2SendAgentRequest(Context context, ApiSettings hostProvider, String login, String clientId, String refreshToken) {
        super(context, hostProvider, login, clientId, refreshToken);
    }
}
