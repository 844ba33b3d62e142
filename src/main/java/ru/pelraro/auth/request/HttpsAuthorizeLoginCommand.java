package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.auth.util.AuthDataStore;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Signs in with login and password at cgi-bin/auth; the result holds the session the service
 * opened, to be kept in {@link AuthDataStore}.
 */
@ApiPath({"cgi-bin", "auth"})
public class HttpsAuthorizeLoginCommand extends BaseAuthCommand<HttpsAuthorizeLoginCommand.Params, HttpsAuthorizeLoginCommand.Result> {

    public HttpsAuthorizeLoginCommand(Context context, Params params, ApiSettings apiSettings) {
        super(context, params, apiSettings);
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        RegistrationResult ok = getOkResult(response);
        if (ok.getSession() == null) {
            throw new NetworkCommand.PostExecuteException("no session");
        }
        return new Result(new AuthDataStore.AuthData(getParams().getLogin(), ok.getSession()));
    }

    public static class Params extends BaseAuthParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "ssl")
        private final String ssl;

        @Param(httpMethod = HttpMethod.POST, headerName = "Password")
        private final String password;

        public Params(String ssl, String login, String password) {
            super(login);
            this.ssl = ssl;
            this.password = password;
        }
    }

    public static class Result {
        private final AuthDataStore.AuthData mAuthData;

        public Result(AuthDataStore.AuthData authData) {
            mAuthData = authData;
        }

        public AuthDataStore.AuthData getAuthData() {
            return mAuthData;
        }
    }
}
