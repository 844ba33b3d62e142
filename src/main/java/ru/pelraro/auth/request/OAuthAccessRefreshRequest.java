/*
 * Exchanges a refresh token for a new access token. The constructor packs the client id, client
 * secret and refresh token into RefreshParams with grant type REFRESH_TOKEN and hands them to
 * OAuthLoginBase. The custom delegate reports status "200" only when the JSON body has
 * access_token and "-1" otherwise. After that, onPostExecuteRequest turns the body into a
 * TokenResult. The result reuses the refresh token given to the constructor, because the response
 * is never read for a new one.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OAuthAccessRefresh")
public class OAuthAccessRefreshRequest extends OAuthLoginBase<OAuthAccessRefreshRequest.RefreshParams> {

	final static Log log = Log.getLog(OAuthAccessRefreshRequest.class);
	/**
	 * Kept so parseResponse can return it next to the new access token, since the response body is
	 * not searched for a refresh token.
	 */
	private final String refreshToken;

	@Override
	protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		return parseResponse(response);
	}

	public OAuthAccessRefreshRequest(Context context, ApiSettings mailApi, OAuthParams clientParams, String refreshToken) {
		// clientParams is dereferenced here, so it must not be null; it supplies both the client
		// id and the secret for the POST body.
		super(context, mailApi, clientParams, new RefreshParams(clientParams.getClientId(), refreshToken, clientParams.getClientSecret()));
		this.refreshToken = refreshToken;
	}

	@Override
	protected ResponseDelegate getCustomDelegate() {
		return new LoginDelegate() {
			// The response counts as successful once it carries an access token
			@Override
			protected String getResponseStatusImpl(String responseString) {
				try {
					JSONObject responseJson = new JSONObject(responseString);
					if (responseJson.has("access_token")) {
						return String.valueOf(HttpURLConnection.HTTP_OK);
					}
				} catch (JSONException e) {
					// A body that is not JSON is logged and falls through to "-1", the same status
					// as valid JSON that lacks access_token.
					log.e("Error parsing response " + e);
				}
				return "-1";
			}
		};
	}

	@NonNull
	@Override
	protected TokenResult parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			JSONObject jsonObject = new JSONObject(response.getText());
			// Both keys are required: a missing key or a non-numeric expires_in throws
			// JSONException, which becomes a PostExecuteException; for example
			// {"access_token":"a","expires_in":3600} yields TokenResult("a", refreshToken, 3600).
			String accessToken = jsonObject.getString("access_token");
			long expiresIn = jsonObject.getLong("expires_in");
			return new TokenResult(accessToken, refreshToken, expiresIn);
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException(e);
		}
	}

	public static class RefreshParams extends Params {
		/**
		 * Sent as POST fields beside the client id and grant type that the Params superclass
		 * carries.
		 */
		@Param(httpMethod = HttpMethod.POST, headerName = "refresh_token")
		private final String refreshToken;
		@Param(httpMethod = HttpMethod.POST, headerName = "client_secret")
		private final String clientSecret;

		public RefreshParams(String clientId, String refreshToken, String clientSecret) {
			super(clientId, GrantType.REFRESH_TOKEN);
			this.refreshToken = refreshToken;
			this.clientSecret = clientSecret;
		}
	}
}
