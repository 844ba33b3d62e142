/*
 * Sends a reply and then marks the original message, found by the sending-mode message id, as
 * replied in the local database. Attachment names are read straight from the parameters'
 * attachments editor. A reply with inline attachments goes through a new draft instead of the
 * plain send path of SendMessageCmd.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendMessageCmd extends SendMessageCmd {

    public ReplySendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }

    @Override
    AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> createSetFlagCommand(SendMailParameters parameter) {
        AccountIdParams<String> replyRequest = createReplyRequest(parameter);
        return new SetReplyFlag(mContext, replyRequest);
    }

    @NonNull
    private AccountIdParams<String> createReplyRequest(SendMailParameters parameter) {
        // The request's value is the original message id and its tag is the profile login;
        // UpdateMailMessageLocal matches them against the _id and account columns.
        return new AccountIdParams<>(parameter.getSendingModeMessageId(), getMailboxContext().getProfile().getLogin());
    }

    @Override
    protected BaseCommand createAttachmentsProvider() {
        return new SendMessageWithDraftCmd.AttachmentNamesProvider(mContext, getMailboxContext()) {
            @Override
            protected List<String> getAttachmentNames() {
                return mParameters.getAttachmentsEditor().getAttachmentNames();
            }
        };
    }

    @Override
    protected void sendMessage() {
        if(mParameters.hasInlineAttaches()) {
            sendWithNewDraft();
        } else {
            super.sendMessage();
        }
    }

    /**
     * Sets is_replied on the message row and is_reply on the thread representations that
     * UpdateMailMessageLocal selects for that message.
     */
    public static class SetReplyFlag extends UpdateMailMessageLocal {
        public SetReplyFlag(Context context, AccountIdParams<String> tAccountIdParams) {
            super(context, tAccountIdParams);
        }

        @Override
        String getRepliedColumn() {
            return "is_replied";
        }

        @Override
        String getReplyColumn() {
            return "is_reply";
        }
    }
}
