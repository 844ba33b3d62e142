/*
 * Base for requests that fetch an OAuth authorization code with a GET to cgi-bin/{path} on the
 * NETWORK execution pool. Subclasses supply the parameters, optionally extending CodeParams with
 * extra fields. getResponseProcessor wraps each response in a ResponseProcessingCommand driven by
 * getCustomDelegate's CodeResponseDelegate. That delegate accepts a body only when status is "ok"
 * and a code is present, and maps bodies containing "fail" to an invalid-login status. For
 * accepted responses, onPostExecuteRequest returns the code string read by parseCode.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ResponseProcessingCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.util.log.Log;

/**
 * The {path} segment lines up with the URL-type param named path in CodeParams.
 */
@ExecutionPool(pool = "NETWORK")
@ApiPath({"cgi-bin", "{path}"})
public abstract class OAuthCodeRequest<P extends OAuthCodeRequest.CodeParams> extends CookieNetworkCommand<P, Object> {

	private static final Log log = Log.getLog(OAuthCodeRequest.class);

	@Override
	protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		return parseCode(response);
	}

	protected OAuthCodeRequest(Context context, ApiSettings mailApi, P params) {
		super(context, params, mailApi);
	}

	@Override
	protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, CommandProtocol.ApiFactory apiFactory, ResponseDelegate delegate) {
		// The apiFactory argument is ignored; processing depends only on the response and the
		// delegate.
		return new ResponseProcessingCommand(response, delegate);
	}

	@Override
	protected ResponseDelegate getCustomDelegate() {
		return new CodeResponseDelegate();
	}

	@NonNull
	protected String parseCode(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			JSONObject jsonObject = new JSONObject(response.getText());
			// getString throws when "code" is absent, so callers get either a non-null code or a
			// PostExecuteException; the value reaches them typed as Object through
			// onPostExecuteRequest.
			return jsonObject.getString("code");
		} catch (JSONException e) {
			log.e("Error while parsing response " + e);
			throw new NetworkCommand.PostExecuteException(e);
		}
	}

	public static class CodeParams {
		/**
		 * simple and mob_json are constant fields set to 1, so every code request sends simple=1
		 * and mob_json=1.
		 */
		@Param(httpMethod = HttpMethod.GET, headerName = "simple")
		private final int simple = 1;
		@Param(httpMethod = HttpMethod.GET, headerName = "mob_json")
		private final int mobJson = 1;
		@Param(httpMethod = HttpMethod.GET, headerName = "client_id")
		private final String clientId;
		@Param(httpMethod = HttpMethod.GET, headerName = "client_secret")
		private final String clientSecret;
		@Param(httpMethod = HttpMethod.GET, headerName = "refresh_token")
		private final String refreshToken;
		@Param(httpMethod = HttpMethod.GET, headerName = "scope")
		private final String scope;
		@Param(httpMethod = HttpMethod.GET, headerName = "o2client")
		private final String o2client;
		@Param(httpMethod = HttpMethod.URL, headerName = "path")
		private final String path;

		public CodeParams(String clientId, String clientSecret, String refreshToken, String scope, String o2client, String path) {
			this.clientId = clientId;
			this.clientSecret = clientSecret;
			this.refreshToken = refreshToken;
			this.scope = scope;
			this.o2client = o2client;
			this.path = path;
		}
	}

	public class CodeResponseDelegate extends ResponseDelegate {
		// Successful only when the status is "ok" and a code is present
		@Override
		protected String getResponseStatusImpl(String responseString) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				// getString("status") throws when status is missing, sending such bodies to the
				// catch and so to "-1"; the comparison ignores case, so {"status":"OK","code":"x"}
				// gives "200".
				if (jsonObject.getString("status").equalsIgnoreCase("ok") && jsonObject.has("code")) {
					return String.valueOf(HttpURLConnection.HTTP_OK);
				}
			} catch (JSONException e) {
				log.e("Error parsing response " + e);
			}
			return "-1";
		}

		@Override
		protected CommandStatus<?> onError(NetworkCommand.Response response) {
			// This is a plain substring test on the whole body, so "fail" anywhere, even inside
			// another word or value, yields ERROR_INVALID_LOGIN; other bodies get the superclass
			// handling.
			return response.getText().contains("fail") ? new AuthCommandStatus.ERROR_INVALID_LOGIN() : super.onError(response);
		}

		@Override
		protected CommandStatus<?> onFolderAccessDenied() {
			// Folder-access-denied is reported as a generic ERROR rather than whatever the
			// superclass would return.
			return new CommandStatus.ERROR<>();
		}
	}

}
