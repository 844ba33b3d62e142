package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.CommandConfig;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Finds the e-mail of the Google account a token of the device's Google account belongs to
 * (oauth2/v1/userinfo with the token as bearer); the result keeps the token as the access token
 * the sign-in sends.
 */
@ApiPath({"oauth2", "v1", "userinfo"})
@CommandConfig(
        name = "google_apis",
        fallbackScheme = "string/google_default_scheme",
        fallbackHost = "string/google_api_default_host",
        isSecure = false,
        isCacheable = false,
        isEnabledByDefault = false)
public class GoogleTokenExchangeRequest extends CookieNetworkCommand<GoogleGetEmailCommand.GoogleGetEmailParams, GoogleTokenExchangeRequest.Result>
        implements ServerRequest<GoogleGetEmailCommand.GoogleGetEmailParams, GoogleTokenExchangeRequest.Result> {

    private final String mToken;
    private final String mScope;
    private final String mClientId;

    public GoogleTokenExchangeRequest(Context context, String token, String scope, String clientId) {
        super(context, new GoogleGetEmailCommand.GoogleGetEmailParams(token));
        mToken = token;
        mScope = scope;
        mClientId = clientId;
    }

    public String getScope() {
        return mScope;
    }

    public String getClientId() {
        return mClientId;
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            return new Result(new JSONObject(response.getText()).getString("email"), mToken);
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Result {
        private final String mEmail;
        private final String mAccessToken;

        public Result(String email, String accessToken) {
            mEmail = email;
            mAccessToken = accessToken;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getAccessToken() {
            return mAccessToken;
        }
    }
}
