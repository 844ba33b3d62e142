package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Parameters of a server command: the mailbox context it runs for. When a subclass asks for it
 * through {@link #needAppendEmail()}, the account email goes along as the "email" query
 * parameter.
 */
public class CommandParams {

    @Param(httpMethod = HttpMethod.GET, headerName = "email", getterName = "getEmail")
    private final MailboxContext mMailboxContext;

    public CommandParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    protected boolean needAppendEmail() {
        return false;
    }

    /**
     * The login of the context's profile when the email is wanted, otherwise null, which leaves
     * the parameter out.
     */
    public String getEmail() {
        if (!needAppendEmail() || mMailboxContext == null) {
            return null;
        }
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommandParams that = (CommandParams) o;
        return mMailboxContext != null ? mMailboxContext.equals(that.mMailboxContext) : that.mMailboxContext == null;
    }

    @Override
    public int hashCode() {
        return mMailboxContext != null ? mMailboxContext.hashCode() : 0;
    }
}
