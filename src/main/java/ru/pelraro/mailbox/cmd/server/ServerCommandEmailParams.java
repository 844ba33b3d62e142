/*
 * Command params whose needAppendEmail override always returns true, so the email is appended.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

public class ServerCommandEmailParams extends CommandParams {
    public ServerCommandEmailParams(MailboxContext context) {
        super(context);
    }

    @Override
    protected boolean needAppendEmail() {
        return true;
    }
}
