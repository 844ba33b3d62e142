/*
 * Builds the second authorization step against the cgi-bin/auth path. The constructor wraps the
 * login and a map of extra fields into a params object, and the response is turned into a
 * registration result by the inherited getOkResult.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Map;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

@ApiPath({"cgi-bin", "auth"})
public class AuthorizeSecStepCommand extends BaseAuthCommand<AuthorizeSecStepCommand.AuthorizeSecStepParams, BaseAuthCommand.RegistrationResult> {

    public AuthorizeSecStepCommand(Context context, String login, Map<String, String> fields, ApiSettings apiSettings) {
        super(context, new AuthorizeSecStepParams(login, fields), apiSettings);
    }

    @Override
    @NonNull
    protected RegistrationResult onPostExecuteRequest(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        return getOkResult(resp);
    }

    public static class AuthorizeSecStepParams extends BaseAuthParams {

        /**
         * Declared as one GET parameter of complex-object type; the field holds the caller's map
         * itself, not a copy.
         */
        @Param(httpMethod = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
        private final Map<String, String> fields;

        public AuthorizeSecStepParams(String login, Map<String, String> fields) {
            super(login);
            this.fields = fields;
        }
    }
}
