/*
 * Runs an HTTPS login command built from the ssl value, login and password. After execution it
 * stores the auth data from a successful result in AuthDataStore. onExecuteCommand wraps the base
 * execution, and the caller still receives the result exactly as the base returned it.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.auth.util.AuthDataStore;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "HttpsAuthorizeLoginRequest", logLevel = Level.V)
public class HttpsAuthorizeLoginRequest extends BaseAuthRequest<HttpsAuthorizeLoginCommand> {
    private static final Log log = Log.getLog(HttpsAuthorizeLoginRequest.class);

    public HttpsAuthorizeLoginRequest(Context context, ApiSettings apiSettings, String ssl, String login, String password) {
        super(context, new HttpsAuthorizeLoginCommand(context, new HttpsAuthorizeLoginCommand.Params(ssl, login, password), apiSettings));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Only an OK status from the login command is persisted; other commands run through this
        // request, and non-OK statuses pass through without saving.
        if (command instanceof HttpsAuthorizeLoginCommand && result instanceof CommandStatus.OK) {
            // The OK payload is cast to the command's Result, so the login command must put that
            // type in its OK status or the cast throws ClassCastException.
            HttpsAuthorizeLoginCommand.Result authResult = (HttpsAuthorizeLoginCommand.Result) ((CommandStatus.OK) result).getData();
            AuthDataStore.save(getAppContext(), authResult.getAuthData());
        }
        return result;
    }
}
