/*
 * Replies to a message with given text. It first loads the message, then builds and queues a send
 * command. The reply goes to the message's reply-to address, its subject gets the reply prefix,
 * and its body is the given text followed by the quoted original, converted to HTML. If loading
 * fails or returns no content, no send command is added.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplyCommand extends AvatarChangeResult {

    private final String messageId;
    private final String bodyPrefix;

    public ReplyCommand(Context context, MailboxContext mailboxContext, String messageId, String withText) {
        super(context, mailboxContext);
        this.messageId = messageId;
        bodyPrefix = withText;
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(messageId, getLogin(), true);
        // The load is marked as started manually.
        addCommand(new GetMailMessageCmd(context, mailboxContext, params, RequestInitiator.MANUAL));
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        // The child runs first, and its result is returned unchanged whether or not a reply is
        // built.
        T result = super.onExecuteCommand(command);
        if (command instanceof GetMailMessageCmd && ((GetMailMessageCmd) command).statusOK()) {
            GetMailMessageCmd getMessageCommand = (GetMailMessageCmd)command;
            MailMessageContent content = ((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
            if (content != null) {
                SendMailParameters.Builder builder = new ReplySendParamsFactory<>(null, messageId).buildSendParams();
                String login = getMessageCommand.getMailboxContext().getProfile().getLogin();
                // The text goes through a SpannableString and Html.toHtml, so characters such as <
                // and & are escaped rather than read as markup.
                builder.setTo(content.getReplyTo())
                        .setMessageBodyHtml(Html.toHtml(new SpannableString(bodyPrefix + ReplyFragment.buildQuotedBody(mContext, content, login))))
                        .setSubject(ReplyFragment.getPrefixedSubject(mContext, content.getSubject()))
                        .setAttachmentsEditor(new AttachmentsEditor());
                SendMailParameters sendParams =  builder.build(mContext, ((GetMailMessageCmd) command).getMailboxContext());
                BaseCommand sendCmd = sendParams.createCommand(mContext, ((GetMailMessageCmd) command).getMailboxContext());
                // Added to this group, so the send runs after the load, within the same command.
                addCommand(sendCmd);
            }
        }
        return result;
    }

    private String getLogin() {
        return getMailboxContext().getProfile().getLogin();
    }
}
