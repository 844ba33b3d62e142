package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.auth.DoregistrationParameter;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Opens a session for an account at the own auth service: posts the sign-in fields to
 * cgi-bin/auth and, on an "ok" answer, gives the Mpop session cookie and the login the service
 * signed in (the body's "login", else the one asked for). Observers see the progress steps.
 */
public abstract class LoginCommand extends RequestCommand {

    protected LoginCommand(Context context, ApiSettings apiSettings, String login, Map<String, String> fields) {
        super(new AuthRequest(context, apiSettings, login, fields));
    }

    protected static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                fields.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return fields;
    }

    /**
     * The status the sign-in ended with, or null before it ran.
     */
    public CommandStatus<?> getStatus() {
        Object result = getResult();
        return result instanceof CommandStatus ? (CommandStatus<?>) result : null;
    }

    /**
     * The session of an account.
     */
    public static class Result {
        private final String mLogin;
        private final String mSession;

        public Result(String login, String session) {
            mLogin = login;
            mSession = session;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getSession() {
            return mSession;
        }
    }

    @ApiPath({"cgi-bin", "auth"})
    static class AuthRequest extends BaseAuthCommand<AuthRequest.Params, Result> {

        AuthRequest(Context context, ApiSettings apiSettings, String login, Map<String, String> fields) {
            super(context, new Params(login, fields), apiSettings);
        }

        @NonNull
        @Override
        protected Result onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
            RegistrationResult ok = getOkResult(response);
            if (ok.getSession() == null) {
                throw new NetworkCommand.PostExecuteException("no session");
            }
            String login = getParams().getLogin();
            if (ok.getData() instanceof JSONObject) {
                login = ((JSONObject) ok.getData()).optString("login", login);
            }
            return new Result(login, ok.getSession());
        }

        @Override
        protected ResponseDelegate getCustomDelegate() {
            return new ResponseDelegate() {
                @Override
                protected String getResponseStatusImpl(String body) {
                    return String.valueOf(200);
                }

                @Override
                protected CommandStatus<?> onFolderAccessDenied() {
                    return new CommandStatus.ERROR<>();
                }

                @Override
                protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
                    CommandStatus<?> status = super.onResponseOk(response);
                    CommandStatus<?> continuation = continuationOf(response);
                    if (continuation != null) {
                        return continuation;
                    }
                    // A "fail" answer is a wrong login or password, not a broken exchange.
                    if (!(status instanceof CommandStatus.OK) && response.getText() != null
                            && response.getText().contains("fail")) {
                        return new AuthCommandStatus.ERROR_INVALID_LOGIN(getParams().getLogin());
                    }
                    return status;
                }
            };
        }

        /**
         * An answer that continues the sign-in elsewhere, or null: "doregistration" (the outside
         * account must first be registered with the service; body: login and the token that
         * continues it) or "second_step" (a code was sent to the user; body: the token that
         * continues the sign-in and where the code went).
         */
        private static CommandStatus<?> continuationOf(NetworkCommand.Response response) {
            try {
                JSONObject json = new JSONObject(response.getText());
                if ("doregistration".equals(json.optString("status"))) {
                    JSONObject body = json.optJSONObject("body");
                    return new AuthCommandStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED(new DoregistrationParameter(
                            body != null ? body.optString("login", null) : null, body != null ? body.optString("token", null) : null));
                }
                if ("second_step".equals(json.optString("status"))) {
                    JSONObject body = json.optJSONObject("body");
                    return new AuthCommandStatus.MAIL_SECOND_STEP_REQUIRED(new AuthCommandStatus.MAIL_SECOND_STEP_REQUIRED.SecondStepData(
                            body != null ? body.optString("token", null) : null, body != null ? body.optString("hint", null) : null));
                }
            } catch (JSONException | NullPointerException e) {
                // no continuation
            }
            return null;
        }

        static class Params extends BaseAuthParams {
            @Param(httpMethod = HttpMethod.POST, type = Param.Type.COMPLEX_OBJECT)
            private final Map<String, String> fields;

            Params(String login, Map<String, String> fields) {
                super(login);
                this.fields = fields;
            }
        }
    }
}
