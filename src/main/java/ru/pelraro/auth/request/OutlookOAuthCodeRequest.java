/*
 * Outlook flavor of OAuthCodeRequest. OutlookCodeParams adds a redirect_uri GET param to the
 * inherited code parameters. The constructor fixes the path to oauth2_outlook_token, so the
 * request goes to cgi-bin/oauth2_outlook_token.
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

@LogConfig(logLevel = Level.V, logTag = "OutlookOAuthCodeRequest")
public class OutlookOAuthCodeRequest extends OAuthCodeRequest<OutlookOAuthCodeRequest.OutlookCodeParams> {
    private final static Log log = Log.getLog(OutlookOAuthCodeRequest.class);

    public static class OutlookCodeParams extends CodeParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "redirect_uri")
        final private String redirectUri;

        public OutlookCodeParams(String clientId, String clientSecret, String refreshToken, String scope, String o2client, String path, String redirectUri) {
            super(clientId, clientSecret, refreshToken, scope, o2client, path);
            this.redirectUri = redirectUri;
        }
    }

    public OutlookOAuthCodeRequest(Context context, ApiSettings mailApi, OAuthParams clientParams, String refreshToken, OAuthParams oAuthParams) {
        // Two OAuthParams are used: oAuthParams supplies the client id, secret, scope and redirect
        // URI, while clientParams supplies only the client id sent as o2client; both must be
        // non-null.
        super(context, mailApi, new OutlookCodeParams(oAuthParams.getClientId(), oAuthParams.getClientSecret(), refreshToken, oAuthParams.getScope(), clientParams.getClientId(), "oauth2_outlook_token", oAuthParams.getRedirectUri()));
    }
}
