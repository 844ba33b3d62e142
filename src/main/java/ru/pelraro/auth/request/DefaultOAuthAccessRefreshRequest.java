/*
 * Refresh request that passes every argument unchanged to OAuthAccessRefreshRequest and differs
 * from it only by carrying an empty ApiPath annotation.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthParams;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;

@ApiPath({})
public class DefaultOAuthAccessRefreshRequest extends OAuthAccessRefreshRequest {
	public DefaultOAuthAccessRefreshRequest(Context context, ApiSettings apiUrlProvider, OAuthParams clientParams, String refreshToken) {
		super(context, apiUrlProvider, clientParams, refreshToken);
	}
}
