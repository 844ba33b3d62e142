/*
 * Supplies one authentication type and one token, fixed at construction, for any account. The
 * account argument and the boolean passed to getToken are ignored, and the credential clear and
 * save hooks do nothing.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;

import ru.pelraro.auth.Authenticator;

public class FixedAuthInfo implements ImapAccountHelper
{

    private final Authenticator.Type authType;
    private final String token;

    public FixedAuthInfo(Authenticator.Type authType, String token)
    {
        this.authType = authType;
        this.token = token;
    }

    @Override
    public Authenticator.Type getAuthType(Account account)
    {
        return authType;
    }

    @Override
    public String getToken(Account account, boolean b)
    {
        return token;
    }

    @Override
    public void clearCredentials(Account account)
    {
    }

    @Override
    public void saveCredentials(Account account)
    {
    }
}
