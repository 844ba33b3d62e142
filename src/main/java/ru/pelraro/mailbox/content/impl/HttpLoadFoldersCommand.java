package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailListRequestCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The folder list of an HTTP account: the inbox's list is asked without messages, and the folders
 * that come with it are the result, as OK with the list of folders. Any other status of the
 * request is the result as it is.
 */
public class HttpLoadFoldersCommand extends AvatarChangeResult {

    private final MailListRequestCommand mRequest;

    public HttpLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        mRequest = new MailListRequestCommand(context, new MailListRequestCommand.Params(mailboxContext,
                HttpTransport.FOLDERS_ONLY_COUNT, 0, MailBoxFolder.FOLDER_ID_INBOX));
        addCommand(mRequest);
    }

    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        if (status instanceof CommandStatus.OK && status.getData() instanceof MailListRequestCommand.MailListResult) {
            List<MailBoxFolder> folders = ((MailListRequestCommand.MailListResult) status.getData()).getFolders();
            super.onSetStatusFromExecutedCommand(new CommandStatus.OK<List<MailBoxFolder>>(
                    folders == null ? new ArrayList<MailBoxFolder>() : new ArrayList<MailBoxFolder>(folders)));
        } else {
            super.onSetStatusFromExecutedCommand(status);
        }
    }
}
