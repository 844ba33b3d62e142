/*
 * Base command for logging in with an OAuth refresh token. The params object turns OAuth client
 * data and the refresh token into GET query fields, and the request runs on the NETWORK pool. The
 * result is taken from the X-Auth-URI header of the finished request rather than from the body.
 * Subclasses choose the path and the params type.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "NETWORK")
@LogConfig(logTag = "BaseOAuthLoginRequest", logLevel = Level.V)
public abstract class BaseOAuthLoginCommand<P extends BaseOAuthLoginCommand.BaseOAuthLoginParams>
        extends CookieNetworkCommand<P, BaseOAuthLoginCommand.BaseOAuthLoginResult> {

    private static final Log log = Log.getLog(BaseOAuthLoginCommand.class);

    public static class BaseOAuthLoginParams {

        /**
         * simple and mob_json are fixed at 1 on every request; as final fields with initializers
         * they cannot vary per call.
         */
        @Param(headerName = "simple", httpMethod = HttpMethod.GET)
        private final int simple = 1;

        @Param(headerName = "mob_json", httpMethod = HttpMethod.GET)
        private final int mobJson = 1;

        @Param(headerName = "client_id", httpMethod = HttpMethod.GET)
        private final String clientId;

        @Param(headerName = "client_secret", httpMethod = HttpMethod.GET)
        private final String clientSecret;

        @Param(headerName = "refresh_token", httpMethod = HttpMethod.GET)
        private final String refreshToken;

        @Param(headerName = "scope", httpMethod = HttpMethod.GET)
        private final String scope;

        public BaseOAuthLoginParams(OAuthParams params, String refreshToken) {
            clientId = params.getClientId();
            clientSecret = params.getClientSecret();
            this.refreshToken = refreshToken;
            // A null or zero-length scope is stored as null rather than kept as given; any other
            // scope is passed through unchanged.
            scope = TextUtils.isEmpty(params.getScope()) ? null : params.getScope();
        }
    }

    public BaseOAuthLoginCommand(Context context, ApiSettings apiSettings, P params) {
        super(context, params, apiSettings);
    }

    @NonNull
    @Override
    protected BaseOAuthLoginResult onPostExecuteRequest(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        // No check is made for a missing header: whatever getHeaderField returns, including null,
        // goes straight into the result.
        String authUri = getConnection().getHeaderField("X-Auth-URI");
        return new BaseOAuthLoginResult(authUri);
    }

    public static class BaseOAuthLoginResult {

        private final String authUri;

        public BaseOAuthLoginResult(String authUri) {
            this.authUri = authUri;
        }

        public String getAuthUri() {
            return authUri;
        }
    }
}
