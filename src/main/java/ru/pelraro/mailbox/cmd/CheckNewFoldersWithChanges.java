/*
 * Folder check that routes folder merging through ChangedFoldersHandler. The folder merge
 * therefore reports which folders changed, and those folders, minus the one being checked, become
 * this command's mails.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class CheckNewFoldersWithChanges extends CheckNewFolders {

    private final ChangedFoldersHandler<MailThread, Long> threadChangeHandler;

    public CheckNewFoldersWithChanges(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
        // Assigned after super returns; createMerger is only reached from handleServerChunk, after
        // a server response, so the handler is set by then.
        threadChangeHandler = new ChangedFoldersHandler<MailThread, Long>(context, params.getAccount(), this);
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createMerger(List<MailBoxFolder> folders) {
        return threadChangeHandler.createMerger(folders);
    }

    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        // Base handling runs first, so the handler sees each response after the base class has
        // queued its follow-up commands.
        T response = super.onExecuteCommand(command);
        threadChangeHandler.dispatchResult(command, response);
        return response;
    }
}
