/*
 * Message-level new-mail check that routes folder merging through ChangedFoldersHandler.
 * createMerger delegates to the handler. After the superclass has handled each command, the
 * handler receives the response and keeps the changed folders, minus the current container, as
 * this command's mails.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class CheckNewMessages extends CheckNewEmailsCommand {

    private final ChangedFoldersHandler<MailMessage, Long> messageChangeHandler;

    public CheckNewMessages(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
        messageChangeHandler = new ChangedFoldersHandler<MailMessage, Long>(context, params.getAccount(), this);
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createMerger(List<MailBoxFolder> folders) {
        return messageChangeHandler.createMerger(folders);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        // The superclass handles the response first; the handler acts only on a successful
        // MergeFoldersGetChanged result.
        T response = super.onExecuteCommand(command);
        messageChangeHandler.dispatchResult(command, response);
        return response;
    }
}
