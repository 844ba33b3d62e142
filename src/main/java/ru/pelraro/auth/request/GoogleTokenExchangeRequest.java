package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.CommandConfig;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Trades a token of the device's Google account (sent as bearer, with the scope and the client
 * id the grant is for) for the account's e-mail, an access token (else the token itself) and the
 * refresh token the sign-in goes on with.
 */
@ApiPath({"oauth2", "v1", "userinfo"})
@CommandConfig(
        name = "google_apis",
        fallbackScheme = "string/google_default_scheme",
        fallbackHost = "string/google_api_default_host",
        isSecure = false,
        isCacheable = false,
        isEnabledByDefault = false)
public class GoogleTokenExchangeRequest extends CookieNetworkCommand<GoogleTokenExchangeRequest.Params, GoogleTokenExchangeRequest.Result>
        implements ServerRequest<GoogleTokenExchangeRequest.Params, GoogleTokenExchangeRequest.Result> {

    private final String mToken;

    public GoogleTokenExchangeRequest(Context context, String token, String scope, String clientId) {
        super(context, new Params(token, scope, clientId));
        mToken = token;
    }

    public static class Params extends GoogleGetEmailCommand.GoogleGetEmailParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "scope")
        private final String mScope;
        @Param(httpMethod = HttpMethod.GET, headerName = "client_id")
        private final String mClientId;

        Params(String token, String scope, String clientId) {
            super(token);
            mScope = scope;
            mClientId = clientId;
        }
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(response.getText());
            return new Result(json.getString("email"), json.optString("access_token", mToken), json.optString("refresh_token", null));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Result {
        private final String mEmail;
        private final String mAccessToken;
        private final String mRefreshToken;

        public Result(String email, String accessToken, String refreshToken) {
            mEmail = email;
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getAccessToken() {
            return mAccessToken;
        }
    }
}
