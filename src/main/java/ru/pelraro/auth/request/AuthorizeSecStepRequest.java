/*
 * Wraps a freshly built AuthorizeSecStepCommand in the base auth request so the second
 * authorization step can run as a request. It adds nothing beyond its logging configuration.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import java.util.Map;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AuthorizeSecStepRequest", logLevel = Level.V)
public class AuthorizeSecStepRequest extends BaseAuthRequest<AuthorizeSecStepCommand> {
    private static final Log log = Log.getLog(AuthorizeSecStepRequest.class);

    public AuthorizeSecStepRequest(Context context, String login, Map<String, String> fields, ApiSettings apiSettings) {
        super(context, new AuthorizeSecStepCommand(context, login, fields, apiSettings));
    }
}
