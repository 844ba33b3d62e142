package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ResponseProcessingCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;

/**
 * A POST to the OAuth token endpoint (path oauth/token of the settings' host) with a grant type
 * and the client id; the answer {access_token, refresh_token, expires_in} becomes a
 * {@link TokenResult}. Success is decided by the delegate: a JSON answer with an access token.
 */
@ApiPath({"oauth", "token"})
public abstract class OAuthLoginBase<P extends OAuthLoginBase.Params> extends PostRequest<P, Object> implements RefreshRequest<P> {

    protected OAuthLoginBase(Context context, ApiSettings apiSettings, OAuthParams oAuthParams, P params) {
        super(context, params, apiSettings);
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseResponse(response);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, CommandProtocol.ApiFactory factory, ResponseDelegate delegate) {
        return new ResponseProcessingCommand(response, delegate);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new LoginDelegate() {
            @Override
            protected String getResponseStatusImpl(String responseString) {
                try {
                    if (new JSONObject(responseString).has("access_token")) {
                        return String.valueOf(HttpURLConnection.HTTP_OK);
                    }
                } catch (JSONException e) {
                    // not JSON: no success
                }
                return "-1";
            }
        };
    }

    @NonNull
    protected TokenResult parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseTokens(response);
    }

    /**
     * The tokens of a JSON token answer; {@link OAuthLoginRequest} reads its answers so too.
     */
    @NonNull
    static TokenResult parseTokens(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(response.getText());
            return new TokenResult(json.getString("access_token"), json.optString("refresh_token", null),
                    json.optLong("expires_in", 0));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    /**
     * The delegate of token answers; a denied folder access is a plain error.
     */
    public abstract class LoginDelegate extends ResponseDelegate {
        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.ERROR<>();
        }
    }

    public enum GrantType {
        PASSWORD("password"),
        REFRESH_TOKEN("refresh_token"),
        AUTH_CODE("authorization_code");

        private final String mValue;

        GrantType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * The POST fields every grant sends: client_id and grant_type.
     */
    public static class Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "client_id")
        private final String clientId;

        @Param(httpMethod = HttpMethod.POST, headerName = "grant_type")
        private final String grantType;

        public Params(String clientId, GrantType grantType) {
            this.clientId = clientId;
            this.grantType = grantType.getValue();
        }

        public String getClientId() {
            return clientId;
        }
    }
}
