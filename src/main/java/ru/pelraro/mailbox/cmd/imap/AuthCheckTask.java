/*
 * Checks IMAP credentials in the background and returns the outcome in a Bundle. doInBackground
 * calls runCheck, which runs checkAuth synchronously: it wraps the password in a FixedAuthInfo,
 * builds an ImapCheckCredentialsCommand around an ImapLoginCommand2, hands it the task's observers
 * and executes it. onPostExecute then passes the Bundle to handleResult, which adds the account
 * name, password and type before the parent class handles it.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.ObservableAuthTask;
import ru.pelraro.auth.ResultCallback2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class AuthCheckTask extends ObservableAuthTask {

	private final Authenticator.Type accountType;
	private final String authAccount;
	private final Context context;
	private final String password;
	private final RequestArbitor requestArbitor;

	@Override
	protected Bundle doInBackground(String... params) {
		// The value is passed through, but runCheck does not read it.
		return runCheck(params);
	}

	@Override
	protected void onPostExecute(Bundle result) {
		handleResult(result);
	}

	public AuthCheckTask(Context context, Authenticator.Type accountType, String authAccount, String password, ResultCallback2 callback) {
		super(callback);
		this.context = context;
		this.accountType = accountType;
		this.requestArbitor = Locator.from(context).locate(RequestArbitor.class);
		this.authAccount = authAccount;
		this.password = password;
	}

	protected Bundle runCheck(String... params) {
		String checkResult = checkAuth();
		Bundle bundle = new Bundle();
		// The key "extra_check_result" always carries the string from checkAuth, including the
		// error fallback.
		bundle.putString("extra_check_result", checkResult);
		return bundle;
	}

	private String checkAuth() {
		FixedAuthInfo authInfo = new FixedAuthInfo(accountType, password);
		ImapCheckCredentialsCommand imapCheckCredentialsCommand = new ImapCheckCredentialsCommand(authInfo, new ImapLoginCommand2(context, authAccount, authInfo));
		// Observers are attached before execute so they receive the command's events while it
		// runs.
		imapCheckCredentialsCommand.addObservers(getObserverList());

		Object status = imapCheckCredentialsCommand.execute();
		// Only a CommandStatus whose data is a String counts as a result; any other return value,
		// including null, falls through to "check_result_error".
		if (status instanceof CommandStatus && ((CommandStatus) status).getData() instanceof String) {
			return (String) ((CommandStatus) status).getData();
		}

		return "check_result_error";
	}

	@Override
	protected void handleResult(Bundle result) {
		result.putString("authAccount", authAccount);
		result.putString("password", password);
		result.putString("type", accountType.toString());
		super.handleResult(result);
	}
}
