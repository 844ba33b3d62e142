/*
 * Logs in with a username and password. The constructor builds PasswordParams with the client id
 * from OAuthParams and grant type PASSWORD, then passes them to OAuthLoginBase. The base class
 * does the request and the response handling, and this class adds nothing else.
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

@LogConfig(logLevel = Level.V, logTag = "OAuthLogin")
public class OAuthPasswordLoginRequest extends OAuthLoginBase<OAuthPasswordLoginRequest.PasswordParams> {
    private final static Log log = Log.getLog(OAuthPasswordLoginRequest.class);

    public OAuthPasswordLoginRequest(Context context, ApiSettings mailApi, OAuthParams oAuthParams, String username, String password) {
        // Only the client id is read here, but the whole oAuthParams also goes to the base
        // constructor; it must not be null.
        super(context, mailApi, oAuthParams, new PasswordParams(oAuthParams.getClientId(), username, password));
    }

    public static class PasswordParams extends Params {
        /**
         * Both credentials travel as POST fields.
         */
        @Param(httpMethod = HttpMethod.POST, headerName = "username")
        private final String username;
        @Param(httpMethod = HttpMethod.POST, headerName = "password")
        private final String password;

        public PasswordParams(final String clientId, final String username, final String password) {
            super(clientId, GrantType.PASSWORD);
            this.username = username;
            this.password = password;
        }
    }
}
