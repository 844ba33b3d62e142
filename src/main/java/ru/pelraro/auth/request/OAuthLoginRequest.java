package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Trades a provider's authorization code for tokens through the auth service (GET with the
 * client and the code); the answer {access_token, refresh_token, expires_in} becomes a
 * {@link TokenResult}.
 */
public abstract class OAuthLoginRequest<P extends OAuthLoginRequest.LoginParams> extends CookieNetworkCommand<P, TokenResult> {

    protected OAuthLoginRequest(Context context, ApiSettings apiSettings, P params) {
        super(context, params, apiSettings);
    }

    @NonNull
    @Override
    protected TokenResult onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return OAuthLoginBase.parseTokens(response);
    }

    public static class LoginParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "simple")
        private final int simple = 1;
        @Param(httpMethod = HttpMethod.GET, headerName = "mob_json")
        private final int mobJson = 1;
        @Param(httpMethod = HttpMethod.GET, headerName = "client_id")
        private final String clientId;
        @Param(httpMethod = HttpMethod.GET, headerName = "client_secret")
        private final String clientSecret;
        @Param(httpMethod = HttpMethod.GET, headerName = "scope")
        private final String scope;
        @Param(httpMethod = HttpMethod.GET, headerName = "code")
        private final String code;

        public LoginParams(OAuthParams params, String code) {
            this.clientId = params.getClientId();
            this.clientSecret = params.getClientSecret();
            this.scope = params.getScope();
            this.code = code;
        }
    }
}
