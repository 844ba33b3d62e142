package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * A command of the own auth service (host "registration") that answers with the status object
 * {@link OkResultCommand} reads; the session the service opens comes as the Mpop cookie.
 */
public abstract class BaseAuthCommand<P, R> extends PostRequest<P, R> {

    protected BaseAuthCommand(Context context, P params, ApiSettings apiSettings) {
        super(context, params, apiSettings);
    }

    /**
     * The answer, with the Mpop session cookie when the service set one; fails unless the
     * status is "ok".
     */
    protected RegistrationResult getOkResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        OkResultCommand.OkResult ok = OkResultCommand.OkResult.parse(response.getText());
        if (!ok.isOk()) {
            throw new NetworkCommand.PostExecuteException("status " + ok.getValue());
        }
        RegistrationResult result = new RegistrationResult(ok.getValue(), extractCookie(getConnection(), "Mpop"));
        result.setData(ok.getData());
        return result;
    }

    /**
     * The params every auth command sends: simple=1 and the login.
     */
    public static class BaseAuthParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "simple")
        private final int simple = 1;

        @Param(httpMethod = HttpMethod.GET, headerName = "Login")
        private final String login;

        public BaseAuthParams(String login) {
            this.login = login;
        }

        public String getLogin() {
            return login;
        }
    }

    /**
     * An "ok" answer of the auth service and the session it opened (null when it set none).
     */
    public static class RegistrationResult extends OkResultCommand.OkResult {
        private final String mSession;

        public RegistrationResult(String value, String session) {
            super(value);
            mSession = session;
        }

        public String getSession() {
            return mSession;
        }
    }
}
