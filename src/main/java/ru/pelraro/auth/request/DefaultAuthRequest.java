/*
 * Builds a send-agent login request from a login and a password, passing null as the superclass's
 * final argument.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

public class DefaultAuthRequest extends OAuthSendAgentRequest {

	public DefaultAuthRequest(Context context, ApiSettings hostProvider, String login, String password) {
		super(context, hostProvider, login, password, null);
	}

}
