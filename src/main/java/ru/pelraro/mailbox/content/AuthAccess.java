/*
 * Checks that the current mailbox profile may be used and throws AuthAccessException at the first
 * failing step. The steps run in order: a missing profile, a profile the account manager reports
 * invalid, and then an account whose stored token under the key_unauthorized key equals the
 * unauthorized marker value.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;

public class AuthAccess extends ContextualAccess {

    private AccountManagerFacade mAccountManagerWrapper;

    public AuthAccess(Context context, MailboxContext mailboxContext) {
        super(mailboxContext);
        mAccountManagerWrapper = Authenticator.getAccountManager(context);
    }

    @Override
    public void checkAccess() throws AuthAccessException {

        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile == null) {
            throw new AuthAccessException("profile is null");
        }

        // Validity is checked before the token lookup, so the token step only runs for a profile
        // that has passed this check.
        if(!profile.isValid(mAccountManagerWrapper)) {
            throw new AuthAccessException(new StringBuilder().append("profile invalid: login ").append(profile.getLogin()).toString(), profile.getLogin());
        }

        Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
        if ("value_unauthorized".equals(mAccountManagerWrapper.peekAuthToken2(account, "key_unauthorized"))) {
            throw new AuthAccessException(new StringBuilder().append("profile ").append(profile.getLogin())
                    .append(" is unauthorized").toString(), profile.getLogin());
        }
    }

    /**
     * Carries the login so handlers can tell which account failed. The login is null only in the
     * missing-profile case.
     */
    public static class AuthAccessException extends AccessibilityException {

        private static final long serialVersionUID = 5862038210848064675L;

        private final String mLogin;

        public AuthAccessException(final String s) {
            super(s);
            mLogin = null;
        }

        public AuthAccessException(final String s, final String login) {
            super(s);
            mLogin = login;
        }

        public String getLogin() {
            return mLogin;
        }

    }

}
