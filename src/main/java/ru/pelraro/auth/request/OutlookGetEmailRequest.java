/*
 * Fetches the email address of the account behind an access token. It sends a GET to v5.0/me with
 * the token as the access_token param, under the outlook_apis command config marked secure,
 * non-cacheable and disabled by default. onPostExecuteRequest hands the body to parseAccount,
 * which reads the nested emails.account value into an EmailResult.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.CommandConfig;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@CommandConfig(name = "outlook_apis",
		isSecure = true,
		fallbackScheme = "string/outlook_default_scheme",
		fallbackHost = "string/outlook_default_host",
		isCacheable = false,
		isEnabledByDefault = false)
@ApiPath({"v5.0", "me"})
@LogConfig(logLevel = Level.V, logTag = "OutlookGetEmailRequest")
public class OutlookGetEmailRequest extends BaseEmailCommand<OutlookGetEmailRequest.OutlookEmailParams> {

	private final static Log log = Log.getLog(OutlookGetEmailRequest.class);

	@Override
	protected EmailResult onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		return parseAccount(response);
	}

	public static class OutlookEmailParams {
		@Param(httpMethod = HttpMethod.GET, headerName = "access_token")
		private final String accessToken;

		public OutlookEmailParams(String accessToken) {
			// The token is the only param of the request.
			this.accessToken = accessToken;
		}
	}

	public OutlookGetEmailRequest(Context context, String accessToken) {
		super(context, new OutlookEmailParams(accessToken));
	}

	@NonNull
	protected EmailResult parseAccount(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			JSONObject jsonObject = new JSONObject(response.getText());
			// Both levels are required: a missing emails object, or a missing account inside it,
			// throws JSONException, which is rethrown as PostExecuteException;
			// {"emails":{"account":"x"}} yields EmailResult("x").
			JSONObject emailsJson = jsonObject.getJSONObject("emails");
			String email = emailsJson.getString("account");
			return new EmailResult(email);
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException(e);
		}
	}
}
