/*
 * Exchanges a Google authorization code for a refresh token and an access token by POSTing
 * grant_type, code, client_id and client_secret to the o/oauth2/token path. An ExchangeDelegate
 * decides success by checking the JSON body for an error key. A ResponseProcessingCommand handles
 * the response with the delegate it is given, and onPostExecuteRequest then reads both tokens from
 * the JSON. GoogleAccountsConfig supplies the host and adds no user agent, signing or platform
 * parameters.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.ResponseProcessingCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Posts straight to Google's accounts host via GoogleAccountsConfig (the google_accounts host
 * setting, accounts.google.com by default), not through the app's own ApiSettings.
 */
@ApiPath({"o", "oauth2", "token"})
@LogConfig(logTag = "GoogleOAuthExchangeAuthTokenRequest", logLevel = Level.V)
public class GoogleOAuthExchangeCommand extends PostRequest<GoogleOAuthExchangeCommand.ExchangeParams, GoogleOAuthExchangeCommand.OAuthTokens> {
    private static final Log log = Log.getLog(GoogleOAuthExchangeCommand.class);

    public static class ExchangeParams {
        private static final String AUTHORIZATION_CODE = "authorization_code";

        @Param(httpMethod = HttpMethod.POST, headerName = "grant_type")
        private final String grantType = AUTHORIZATION_CODE;

        @Param(httpMethod = HttpMethod.POST, headerName = "code")
        private final String authCode;

        @Param(httpMethod = HttpMethod.POST, headerName = "client_id")
        private final String clientId;

        @Param(httpMethod = HttpMethod.POST, headerName = "client_secret")
        private final String clientSecret;

        public ExchangeParams(String authCode, String clientId, String clientSecret) {
            this.authCode = authCode;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }
    }

    public static class OAuthTokens {
        private final String refreshToken;
        private final String accessToken;

        public OAuthTokens(String refreshToken, String accessToken) {
            this.refreshToken = refreshToken;
            this.accessToken = accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public GoogleOAuthExchangeCommand(Context context, String authCode, String clientId, String clientSecret) {
        super(context, new ExchangeParams(authCode, clientId, clientSecret), new GoogleAccountsConfig(context));
    }

    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, CommandProtocol.ApiFactory factory, NetworkCommand.ResponseDelegate customResultResolve) {
        // The factory argument is not used; processing depends only on the response and the
        // delegate passed in.
        return new ResponseProcessingCommand(response, customResultResolve);
    }

    @Override
    protected NetworkCommand<ExchangeParams, OAuthTokens>.ResponseDelegate getCustomDelegate() {
        // A new delegate is created on each call; as an inner class it is bound to this command
        // instance.
        return new ExchangeDelegate();
    }

    @NonNull
    @Override
    protected OAuthTokens onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        String respText = response.getText();
        try {
            JSONObject json = new JSONObject(respText);
            // Both keys are required: if refresh_token or access_token is absent, getString throws
            // and the exchange ends in a PostExecuteException, so a response carrying only an
            // access token is not accepted.
            return new OAuthTokens(json.getString("refresh_token"), json.getString("access_token"));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public class ExchangeDelegate extends NetworkCommand<ExchangeParams, OAuthTokens>.ResponseDelegate {

        @Override
        protected String getResponseStatusImpl(String responseBody) {
            try {
                // A body that parses as JSON and has no error key counts as status 200. For
                // example, a token response maps to "200", while {"error":"invalid_grant"} falls
                // through to "-1".
                if (!new JSONObject(responseBody).has("error")) {
                    return String.valueOf(200);
                }
            } catch (JSONException e) {
                // Reached only when the body is not valid JSON; a well-formed error body returns
                // "-1" below without being logged.
                GoogleOAuthExchangeCommand.log.e(String.format("Google OAuth error response: %s", responseBody));
            }
            // "-1" covers both JSON error bodies and unparseable ones, so the status alone cannot
            // tell them apart.
            return "-1";
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // A folder access-denied outcome is mapped to a plain ERROR status with no data.
            return new CommandStatus.ERROR<Object>();
        }
    }

    // Minimal ApiSettings that only supplies a base URL. The builder is created once and
    // getUrlBuilder returns that same instance on every call, so anything a caller appends to it
    // stays on it.
    private static class GoogleAccountsConfig implements ApiSettings {

        private final Uri.Builder urlBuilder = new Uri.Builder();

        public GoogleAccountsConfig(Context context) {
            // Scheme and host come from the google_accounts preference setting, with the two
            // string resources passed as its defaults.
            PreferenceHostProvider host = new PreferenceHostProvider(context, "google_accounts",
                    R.string.google_default_scheme, R.string.google_accounts_default_host);
            // encodedAuthority takes the host string as already encoded, so a value with a port,
            // such as host:443, is kept intact.
            this.urlBuilder.scheme(host.getScheme()).encodedAuthority(host.getHost());
        }

        @Override
        public String getUserAgent() {
            // Returns null, so this config supplies no user agent.
            return null;
        }

        /**
         * Signing does nothing here: no token or signature is added to requests built through this
         * config.
         */
        @Override
        public void sign(Uri.Builder uri, TokenSource type) {

        }

        /**
         * No platform-specific query parameters are added either, so the URL carries only the path
         * and the POST params.
         */
        @Override
        public void getPlatformSpecificParams(Uri.Builder uri) {

        }

        @Override
        public Uri.Builder getUrlBuilder() {
            return urlBuilder;
        }
    }
}
