/*
 * Prefetches the messages on either side of a given message. Construction queues only a local read
 * of that message's stored content. When the read returns an item, onExecuteCommand queues a
 * background server load for its next and previous neighbours. When a neighbour load succeeds with
 * content, it queues an avatar image prefetch for that message's participants. Every follow-up
 * command is chained from onExecuteCommand, which sees each finished command's result and extends
 * the same batch through addCommand.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class AdjacentMessagesPrefetch extends PrefetchBaseCommand {

    private final Context context;

    public AdjacentMessagesPrefetch(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        this.context = context;
        // The login comes from the profile of the mailbox context that was just passed to the base
        // constructor.
        String login = getMailboxContext().getProfile().getLogin();

        SelectMailContent.Params params = new SelectMailContent.Params(messageId, login);

        addCommand(new SelectMailContent(this.context, params));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        @CheckForNull T executeResult = super.onExecuteCommand(command);
        if (command instanceof SelectMailContent && executeResult != null) {
            AsyncDbHandler.CommonResponse<MailMessageContent, ?> result = (AsyncDbHandler.CommonResponse<MailMessageContent, ?>) executeResult;
            MailMessageContent item = result.getItem();
            if (item != null) {
                // A neighbour id of "0" is treated like a missing one, so no load is queued for
                // it. For example, a message with next "0" and previous "512" gets exactly one
                // load, for "512".
                if(item.getNextMessageId() != null && !item.getNextMessageId().equals("0"))
                    loadAdjacentMessage(item.getNextMessageId());
                if(item.getPrevMessageId() != null && !item.getPrevMessageId().equals("0"))
                    loadAdjacentMessage(item.getPrevMessageId());
            }
        } else if (command instanceof GetMailMessageCmd) {
            // The result is read as CommandStatus.OK and its data as MailMessageContent only after
            // statusOK() holds. A failed neighbour load adds nothing.
            if(((GetMailMessageCmd)command).statusOK()) {
                CommandStatus.OK<?> ok = (CommandStatus.OK<?>) command.getResult();
                MailMessageContent content = (MailMessageContent) ok.getData();
                if (content != null) {
                    MessageImagesPrefetchCommand cmd = new MessageImagesPrefetchCommand(getContext(), new MessageImagesPrefetchCommand.MessageImagesParams(getLogin(), content));
                    addCommand(cmd);
                }
            }
        }
        // Every result is handed back unchanged. Chaining only adds commands and never alters what
        // the caller sees.
        return executeResult;
    }

    private void loadAdjacentMessage(String messageId) {
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(
                messageId, getMailboxContext().getProfile().getLogin(), false);
        // Neighbour loads are tagged as background requests and reuse the context captured at
        // construction.
        addCommand(new GetMailMessageCmd(context, getMailboxContext(), params, RequestInitiator.BACKGROUND));
    }


}
