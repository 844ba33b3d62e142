/*
 * Checks one mail folder for new messages, as the message-specific form of CheckNewInAllFolders
 * keyed by Long folder ids. Its overrides supply the steps: the server request comes from the
 * mailbox transport, fetched chunks merge through MergeMessages, folders through MergeFolders and
 * counters through UpdateFoldersCountersCommand, and obsolete messages are deleted relative to a
 * given message. After each successful chunk merge it may queue an update of the folder's last
 * message id. Paging and the reported total both follow the folder's message count.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeMessages;
import ru.pelraro.mailbox.cmd.database.UpdateFolderLastMessageId;
import ru.pelraro.mailbox.cmd.database.UpdateFoldersCountersCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CheckNewEmails")
public class CheckNewEmailsCommand extends CheckNewInAllFolders<MailMessage, Long> {

	public CheckNewEmailsCommand(Context context, LoadMailsParams params) {
		super(context, params);
	}

	public CheckNewEmailsCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	@Override
	boolean hasMoreItems(List<MailMessage> items, MailBoxFolder currentMail, int offset) {
        // Paging goes on while the offset is below the folder's message count; with 120 messages,
        // offset 100 continues and offset 120 stops.
        return offset < getMessagesCount(currentMail);
	}

	@Override
	long getTotalCount() {
		// The total placed in the LoadResult is the message count of the current container folder.
		return getMessagesCount(getContainer());
	}

    int getMessagesCount(MailBoxFolder folder) {
        return folder.getMessagesCount();
    }

    @Override
    protected long getLastModified(MailBoxFolder currentMail) {
        return getFolderLastModifiedValue(currentMail);
    }

    @Override
    protected void setLastModified(MailBoxFolder mail, long value) {
        mail.setMessagesLastModified(value);
    }

    @Override
    protected List createChildCommands(Collection<Long> pinnedItems, Collection<String> profiles) {
        List<BaseCommand> result = new ArrayList<>();
        for (Long id : pinnedItems) {
            // Each pinned folder gets params with the values 0 and 60 for this mailbox; any that
            // equal this command's own params are skipped so the same folder is not checked twice.
            final LoadMailsParams<Long> params = new LoadMailsParams<>(getMailboxContext(), id, 0, 60);
            if (!getParams2().equals(params)) {
                result.add(new CheckNewEmailsCommand(mContext, params));
            }
        }
        return result;
    }

    @Override
    LoadEntity createLoader(AccountIdParams params) {
        return new LoadFolder(mContext, params);
    }

    @Override
    BaseCommand buildRequest(LoadMailsParams params, RequestInitiator initiator) {
        return getMailboxContext().getTransport().createLoadMessagesRequestCommand(mContext, params, initiator);
    }

    @Override
    MergeChunkToDb buildMergeChunk(List chunk, int offset) {
        return new MergeMessages(mContext, new MergeMailItems.MergeItemsParams<>(chunk, getParams2(), offset));
    }

    @Override
    MergeChunkToDb createMerger(List<MailBoxFolder> items) {
        final MergeChunkToDb.MergeChunkParams params = new MergeChunkToDb.MergeChunkParams<>(items, getParams2().getAccount());
        return new MergeFolders(mContext, params);
    }

    @Override
    BaseCommand createCommand(List ids) {
        return new UpdateFoldersCountersCommand(getContext(), new UpdateFoldersCountersCommand.Params(ids));
    }

    @Override
    AbstractDaoCommand createCleaner(MailMessage message) {
        return createDeleteCommand(message);
    }

    AbstractDaoCommand<?, MailMessage, Integer> createDeleteCommand(MailMessage currentMessage) {
        // Deletion is scoped by this command's params and takes the given message's id as the
        // reference point.
        return new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<>(getParams2(), currentMessage.getId(), "mFolder"));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T res = super.onExecuteCommand(command);
        // isMergeSuccess has already confirmed a non-failed CommonResponse from the current merge
        // chunk, so the cast to MergeResult only happens then.
        if (isMergeSuccess(command, res)) {
            MergeMailItems.MergeResult<MailMessage> result = (MergeMailItems.MergeResult<MailMessage>) ((AsyncDbHandler.CommonResponse<?, ?>) res).getObj();
            String id = result.getLastMessageId();
            // Queued when the merge reported a last message id or flagged that an update is
            // needed; in the second case the id passed on may be null.
            if (id != null || result.isUpdateNeeded()) {
                addCommand(new UpdateFolderLastMessageId(mContext, new UpdateFolderLastMessageId.Params(getMailboxContext(), (Long) getParams2().getContainerId(), id, result.isUpdateNeeded())));
            }
        }
        return res;
    }

    protected long getFolderLastModifiedValue(MailBoxFolder currentMail) {
        return currentMail.getMessagesLastModified();
    }

    @Override
    int getNextOffset() {
        // Clamps the inherited offset into 0 to count−1: with 50 messages an offset of 60 becomes
        // 49, and with 0 messages the result is 0 rather than −1.
        return Math.max(Math.min(super.getNextOffset(), getMessagesCount(getContainer()) - 1), 0);
    }
}
