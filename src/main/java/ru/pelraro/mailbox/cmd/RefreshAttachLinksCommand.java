package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.UpdateAttachLinksCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the current attach links of a message from the server and writes them over the stored
 * links of its content; the result is the database response with the updated links.
 */
public class RefreshAttachLinksCommand extends AvatarChangeResult implements AsyncDbCommand {

    private final MailMessageContent mContent;
    private final AttachLinkLoadCommand mLoadCommand;

    public RefreshAttachLinksCommand(Context context, MailboxContext mailboxContext, MailMessageContent content,
                                     AttachLinkLoadCommand loadCommand) {
        super(context, mailboxContext);
        mContent = content;
        mLoadCommand = loadCommand;
        addCommand(loadCommand);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command == mLoadCommand && result instanceof CommandStatus.OK) {
            List<AttachLink> links = ((CommandStatus.OK<List<AttachLink>>) result).getData();
            addCommand(new UpdateAttachLinksCommand(getContext(), new UpdateAttachLinksCommand.Params(mContent, links)));
        } else if (command instanceof UpdateAttachLinksCommand) {
            setResult(result);
        }
        return result;
    }
}
