/*
 * Fetches the Google user's e-mail address from the oauth2/v1/userinfo path, authorizing with the
 * access token through the BearerAuth params, and parses the JSON body into an EmailResult. The
 * CommandConfig annotation names a google_apis host setting with fallback scheme and host
 * resources. It also marks the command as not cacheable and disabled by default.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.CommandConfig;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"oauth2", "v1", "userinfo"})
@CommandConfig(
        name = "google_apis",
        fallbackScheme = "string/google_default_scheme",
        fallbackHost = "string/google_api_default_host",
        isSecure = false,
        isCacheable = false,
        isEnabledByDefault = false)
@LogConfig(logTag = "GoogleGetEmailRequest", logLevel = Level.V)
public class GoogleGetEmailCommand extends BaseEmailCommand<GoogleGetEmailCommand.GoogleGetEmailParams> {
    private static final Log log = Log.getLog(GoogleGetEmailCommand.class);

    public static class GoogleGetEmailParams extends BearerAuth {
        public GoogleGetEmailParams(String token) {
            super(token);
        }
    }

    public GoogleGetEmailCommand(Context context, String accessToken) {
        super(context, new GoogleGetEmailParams(accessToken));
    }

    @NonNull
    @Override
    protected EmailResult onPostExecuteRequest(NetworkCommand.Response resp) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject jo = new JSONObject(resp.getText());
            // getString throws JSONException when the email key is missing; that exception is
            // rethrown below as a PostExecuteException, so a body without email yields no result
            // rather than a null address.
            String email = jo.getString("email");
            return new EmailResult(email);
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
