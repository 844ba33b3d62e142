/*
 * Adapts an AccountManagerFacade to ImapAccountHelper: it reads an account's auth type and secret,
 * and sets or clears a "key_unauthorized" marker token.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;

class AccountAuthAdapter implements ImapAccountHelper {
	private final AccountManagerFacade authenticator;

	public AccountAuthAdapter(Context context) {
		authenticator = Authenticator.getAccountManagerFacade(context);
	}

	@Override
	public Authenticator.Type getAuthType(Account account) {
		// The stored "type" token must exactly match a constant name, because Enum.valueOf throws
		// for any other string, including null.
		return Authenticator.Type.valueOf(authenticator.peekAuthToken2(account, "type"));
	}

	@Override
	public String getToken(Account account, boolean oauth) {
		return !oauth ? authenticator.getPassword2(account) : authenticator.getUserData2(account, "ru.pelraro.oauth2.direct_access");
	}

	@Override
	public void clearCredentials(Account account) {
		// Marks the account by storing a fixed marker value; saveCredentials below clears the same
		// token by writing null.
		authenticator.setAuthTokenForAccount(account, "key_unauthorized", "value_unauthorized");
	}

	@Override
	public void saveCredentials(Account account) {
		authenticator.setAuthTokenForAccount(account, "key_unauthorized", null);
	}

}
