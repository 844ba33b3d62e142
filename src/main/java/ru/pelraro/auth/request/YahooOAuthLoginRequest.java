/*
 * Builds the OAuth login request sent to the API path oauth2_yahoo_token, using the base login
 * parameters plus a redirect URI parameter taken from the OAuth settings. Response handling is
 * inherited unchanged.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath(value = "oauth2_yahoo_token")
@LogConfig(logLevel = Level.V, logTag = "YahooOAuthLoginRequest")
public class YahooOAuthLoginRequest extends OAuthLoginRequest<YahooOAuthLoginRequest.YahooOAuthLoginParams> {

    private static final Log LOG = Log.getLog(YahooOAuthLoginRequest.class);

    /**
     * Login parameters extended with a redirect URI, read from the same OAuthParams that feed the
     * base parameters.
     */
    public static class YahooOAuthLoginParams extends OAuthLoginRequest.LoginParams {

        @Param(httpMethod = HttpMethod.GET, headerName = "redirect_uri")
        private final String redirectUri;

        public YahooOAuthLoginParams(OAuthParams params, String code) {
            super(params, code);
            redirectUri = params.getRedirectUri();
        }
    }

    @Override
    protected CommandStatus<?> processResponse(NetworkCommand.Response response) {
        // The parent's result is returned as is, with no extra processing.
        CommandStatus<?> result = super.processResponse(response);
        return result;
    }

    public YahooOAuthLoginRequest(Context context, ApiSettings config, String code, OAuthParams params) {
        super(context, config, new YahooOAuthLoginParams(params, code));
    }
}
