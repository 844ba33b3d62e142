/*
 * Loads each message in a given id list from the server in the background. For every load that
 * succeeds with content, it queues an avatar image prefetch for that message's participants. All
 * loads are queued in the constructor in list order, and the image commands are added as each load
 * finishes.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class MessageIdsPrefetch extends PrefetchBaseCommand {

    public MessageIdsPrefetch(Context context, MailboxContext mailboxContext, List<String> threadMessages) {
        super(context, mailboxContext);
        // Ids are not de-duplicated, so a repeated id is loaded twice. An empty list queues
        // nothing, and the command then has no work.
        for(String id : threadMessages) {
            GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(
                    id, getLogin(), true);
            addCommand(new GetMailMessageCmd(mContext, getMailboxContext(), params, RequestInitiator.BACKGROUND));
        }

    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        @Nullable T executeResult = super.onExecuteCommand(command);
        if (command instanceof GetMailMessageCmd) {
            if(((GetMailMessageCmd)command).statusOK()) {
                // The result is cast to CommandStatus.OK only after statusOK() holds. Failed loads
                // add no image prefetch.
                CommandStatus.OK<?> ok = (CommandStatus.OK<?>) command.getResult();
                MailMessageContent content = (MailMessageContent) ok.getData();
                if (content != null) {
                    MessageImagesPrefetchCommand cmd = new MessageImagesPrefetchCommand(getContext(), new MessageImagesPrefetchCommand.MessageImagesParams(getLogin(), content));
                    addCommand(cmd);
                }
            }
        }
        // Results are returned unchanged; the handler only adds commands.
        return executeResult;
    }

}
