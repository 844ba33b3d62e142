package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;

import ru.pelraro.auth.Authenticator;

/**
 * Provides tokens and auth types for IMAP accounts
 *
 * @see AccountAuthAdapter
 */
public interface ImapAccountHelper {

	String getToken(Account acccount, boolean oauth);

	Authenticator.Type getAuthType(Account account);

	void clearCredentials(Account account);

	/**
	 * Saves the credentials for the given account.
	 */
	void saveCredentials(Account login);
}
