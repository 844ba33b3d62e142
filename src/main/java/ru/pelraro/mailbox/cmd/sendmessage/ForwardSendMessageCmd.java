/*
 * Send command for forwards. Its flag command updates the original message, found by the
 * sending-mode message id and the profile login, through SetForwardFlag. Messages with attachments
 * or inline attaches go to a separate preparation path.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ForwardSendMessageCmd extends SendMessageCmd {

    public ForwardSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters sendMessageParams) {
        super(context, mailboxContext, sendMessageParams);
    }

    @Override
    AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> createSetFlagCommand(SendMailParameters sendMessageParams) {
        // The key pairs the parameters' sending-mode message id with the login of the current
        // profile.
        AccountIdParams<String> mailMsgs = createForwardRequest(sendMessageParams);
        return new SetForwardFlag(mContext, mailMsgs);
    }

    @NonNull
    private AccountIdParams<String> createForwardRequest(SendMailParameters sendMessageParams) {
        return new AccountIdParams<String>(sendMessageParams.getSendingModeMessageId(), getMailboxContext().getProfile().getLogin());
    }

    // Messages with attachments or inline attaches take a separate path
    @Override
    protected void prepareSending() {
        if (mParameters.getAttachmentsEditor().hasAnyAttachments() || mParameters.hasInlineAttaches()) {
            prepareSendingWithAttachments();
        } else {
            super.prepareSending();
        }
    }

    /**
     * Reuses UpdateMailMessageLocal with forward columns: getRepliedColumn names is_forwarded and
     * getReplyColumn names is_forward.
     */
    public static class SetForwardFlag extends UpdateMailMessageLocal {
        public SetForwardFlag(Context context, AccountIdParams<String> accountId) {
            super(context, accountId);
        }

        @Override
        String getRepliedColumn() {
            return "is_forwarded";
        }

        @Override
        String getReplyColumn() {
            return "is_forward";
        }
    }
}
