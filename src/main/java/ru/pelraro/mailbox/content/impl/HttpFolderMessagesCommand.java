package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailListRequestCommand;
import ru.pelraro.mailbox.cmd.server.TimedKeyValueSource;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * One page of a folder's messages of an HTTP account, with the folders (and their counters) that
 * come with it: OK with the messages as keys and the folders as values, as the check for new
 * mail takes it. The list request has no last-modified mark, so the page is never NOT_MODIFIED
 * and its mark is 0. Any other status of the request is the result as it is.
 */
public class HttpFolderMessagesCommand extends AvatarChangeResult {

    public HttpFolderMessagesCommand(Context context, LoadMailsParams<Long> params) {
        super(context, params.getMailboxContext());
        addCommand(new MailListRequestCommand(context, new MailListRequestCommand.Params(params.getMailboxContext(),
                params.getLimit(), params.getOffset(), params.getContainerId())));
    }

    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        if (status instanceof CommandStatus.OK && status.getData() instanceof MailListRequestCommand.MailListResult) {
            MailListRequestCommand.MailListResult result = (MailListRequestCommand.MailListResult) status.getData();
            super.onSetStatusFromExecutedCommand(new CommandStatus.OK<TimedKeyValueSource<MailMessage, MailBoxFolder>>(
                    new FolderMessages(result.getMessages(), result.getFolders())));
        } else {
            super.onSetStatusFromExecutedCommand(status);
        }
    }

    /**
     * The messages of the page and the folders.
     */
    static class FolderMessages implements TimedKeyValueSource<MailMessage, MailBoxFolder> {

        private final List<MailMessage> mMessages;
        private final List<MailBoxFolder> mFolders;

        FolderMessages(Collection<MailMessage> messages, Collection<MailBoxFolder> folders) {
            mMessages = messages == null ? new ArrayList<MailMessage>() : new ArrayList<MailMessage>(messages);
            mFolders = folders == null ? new ArrayList<MailBoxFolder>() : new ArrayList<MailBoxFolder>(folders);
        }

        @Override
        public Collection<MailMessage> getKeys() {
            return mMessages;
        }

        @Override
        public Collection<MailBoxFolder> getValues() {
            return mFolders;
        }

        @Override
        public long getRetryDelay() {
            return 0;
        }

        @Override
        public boolean isRetryable() {
            return false;
        }
    }
}
