/*
 * Builds the request that exchanges an OAuth authorization code for tokens. It fills the shared
 * code parameters from the account and secret settings and adds a redirect URI, which is sent
 * under the name redirect_uri with the GET method.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "YahooOAuthCodeRequest")
public class YahooOAuthCodeRequest extends OAuthCodeRequest<YahooOAuthCodeRequest.YahooOAuthCodeParams> {

    private static final Log LOG = Log.getLog(YahooOAuthCodeRequest.class);

    public YahooOAuthCodeRequest(Context context, ApiSettings hostProvider, OAuthParams secretParams, String authCode, OAuthParams accountParams) {
        // Client id, secret, scope and redirect URI come from accountParams; the client id from
        // secretParams fills the method slot, and the token slot is the fixed text
        // oauth2_yahoo_token.
        super(context, hostProvider, new YahooOAuthCodeParams(accountParams.getClientId(), accountParams.getClientSecret(), authCode, accountParams.getScope(), secretParams.getClientId(), "oauth2_yahoo_token", accountParams.getRedirectUri()));
    }

    public static class YahooOAuthCodeParams extends OAuthCodeRequest.CodeParams {

        @Param(httpMethod = HttpMethod.GET, headerName = "redirect_uri")
        private final String redirectUri;

        public YahooOAuthCodeParams(String clientId, String clientSecret, String key, String scope, String method, String token, String redirectUri) {
            super(clientId, clientSecret, key, scope, method, token);
            this.redirectUri = redirectUri;
        }
    }
}
