/*
 * Builds an OAuth token request that exchanges an authorization code under the AUTH_CODE grant
 * type. The constructor takes the client id and secret from OAuthParams and hands them to Params.
 * Params sends the code as a POST field named "code". It also sends an Authorization header that
 * getAuthorization builds from the client id and the secret.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Base64;

import java.nio.charset.Charset;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OAuthLoginCode")
public class OAuthLoginCode extends OAuthLoginBase<OAuthLoginCode.Params> {

	private static final Log log = Log.getLog(OAuthLoginCode.class);

	@Keep
	public static class Params extends OAuthLoginBase.Params {
		private static final String PARAM_KEY_AUTH_CODE = "code";
        private static final String PARAM_KEY_AUTHORIZATION = "Authorization";
		@Param(httpMethod = HttpMethod.POST, headerName = PARAM_KEY_AUTH_CODE)
		private final String mAuthCode;
		private final String mSecretId;

		@Param(httpMethod = HttpMethod.HEADER_SET, headerName = OAuthLoginCode.Params.PARAM_KEY_AUTHORIZATION, required = true, getterName = "getAuthorization")
		private String mAuthorization;

		/**
		 * Joins the client id and the secret as "id:secret", turns that into bytes with the
		 * platform default charset, and Base64-encodes the bytes with NO_WRAP so the header value
		 * has no line breaks. For example, id "a" and secret "b" give "Basic YTpi".
		 */
		public String getAuthorization() {
			return "Basic " + Base64.encodeToString((getClientId() + ":" + mSecretId).getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
		}

		public Params(String clientId, String secretId, String authCode) {
			super(clientId, OAuthLoginBase.GrantType.AUTH_CODE);
			mAuthCode = authCode;
			mSecretId = secretId;
		}
	}

	public OAuthLoginCode(Context context, ApiSettings hostProvider, OAuthParams params, String authCode) {
		super(context, hostProvider , params, new Params(params.getClientId(), params.getClientSecret(), authCode));
	}

}
