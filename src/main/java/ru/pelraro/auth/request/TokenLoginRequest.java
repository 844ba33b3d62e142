/*
 * Logs in with a login and a phone token. The outer request wraps an AuthCgiCommand. That command
 * sends the GET parameters simple=1, Login and PhoneToken to the cgi-bin/auth path. It turns the
 * server response into a RegistrationResult through getOkResult.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

public class TokenLoginRequest extends AuthCommandWrapper<TokenLoginRequest.AuthCgiCommand> {
	public TokenLoginRequest(Context context, ApiSettings hostProvider, String login, String phoneToken) {
		super(context, new AuthCgiCommand(context, hostProvider, login, phoneToken));
	}

	@ApiPath(path = {"cgi-bin", "auth" })
	public static class AuthCgiCommand extends AuthServerCommand {

		public static class AuthParams {

			/**
			 * A constant field, so every request carries simple=1.
			 */
			@Param(httpMethod = HttpMethod.GET, headerName = "simple")
			private final int simple = 1;

			@Param(httpMethod = HttpMethod.GET, headerName = "Login")
			private final String login;

			@Param(httpMethod = HttpMethod.GET, headerName = "PhoneToken")
			private final String phoneToken;

			/**
			 * The email argument is stored as the value sent under "Login".
			 */
			public AuthParams(String email, String token) {
				login = email;
				phoneToken = token;
			}
		}

		public AuthCgiCommand(Context context, ApiSettings hostProvider, String login, String phoneToken) {
			super(context, new AuthParams(login, phoneToken), hostProvider);
		}

		@NonNull
		protected RegistrationResult parseResult(NetworkCommand.Response result) throws NetworkCommand.PostExecuteException {
			return getOkResult(result);
		}

		// Returns whatever parseResult produces, so overriding parseResult alone changes the
		// command's result.
		@Override
		protected Object onPostExecuteRequest(NetworkCommand.Response result) throws NetworkCommand.PostExecuteException {
			return parseResult(result);
		}


	}




}
