/*
 * Redirects an existing message instead of composing one. sendMessage queues a single
 * BounceMessageCommand built from the parameters, and the flag step marks the redirected message
 * with the forward-flag command from ForwardSendMessageCmd. The parameters must be RedirectParams,
 * because the flag step reads the redirected message id from them.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.BounceMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class RedirectSendMessageCmd extends SendMessageCmd {

    public RedirectSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> createSetFlagCommand(SendMailParameters parameter) {
        // Any other SendMailParameters type makes this cast throw ClassCastException. The request
        // pairs the redirected message id with the profile login, which is used as the account.
        AccountIdParams<String> redirectRequest = createRedirectRequest((RedirectParams) parameter);
        return new ForwardSendMessageCmd.SetForwardFlag(mContext, redirectRequest);
    }

    @NonNull
    private AccountIdParams<String> createRedirectRequest(RedirectParams parameter) {
        return new AccountIdParams<>(parameter.getRedirectMsg(), getMailboxContext().getProfile().getLogin());
    }

    @Override
    protected void sendMessage() {
        addRedirectCommand();
    }

    @Override
    protected void addRedirectCommand() {
        addCommand(new BounceMessageCommand(mContext, mParameters));
    }
}
