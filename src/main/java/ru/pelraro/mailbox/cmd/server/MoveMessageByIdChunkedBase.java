/*
 * Moves messages identified by string ids in chunks. When a SelectChangedMailsCommand finishes OK,
 * the ids in its result go to processInChunks. Chunk commands are built by the subclass's
 * createMoveCommand2, and those started through startMoveChunk are recorded in a list. When a
 * recorded command later finishes with an OK status, its ids are passed to markChunkMoved so the
 * subclass can record the move.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.IdsProvider;
import ru.pelraro.mailbox.cmd.MassOperationCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MoveMessageBaseChunkbyMessageId", logLevel = Level.D)
public abstract class MoveMessageByIdChunkedBase<T extends BaseCommand<?, ? extends CommandStatus<?>>> extends MassOperationCommand<String, T> {

    /**
     * Holds every chunk command started through startMoveChunk; no entry is removed in this class,
     * and lookups use contains, which relies on equals.
     */
    private final List<T> commands = new ArrayList<T>();

    public MoveMessageByIdChunkedBase(Context context, MailboxContext mailboxContext, boolean shouldScheduleRemove) {
        super(context, mailboxContext, shouldScheduleRemove);
    }

    @Override
    protected boolean isChunkCommand(BaseCommand<?, ?> cmd) {
        return commands.contains(cmd);
    }

    @CheckForNull
    @Nullable
    @Override
    protected <R> R onExecuteCommand(BaseCommand<?, R> cmd) {
        R result = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectChangedMailsCommand && AbstractDaoCommand.statusOK(result)) {
            final AsyncDbHandler.CommonResponse commonResponse = (AsyncDbHandler.CommonResponse) result;
            SelectChangedMailsCommand.ChangedMailsResult resultObj = (SelectChangedMailsCommand.ChangedMailsResult) commonResponse.getObj();
            List<String> messages
                    = resultObj != null ? resultObj.getIds() : null;
            if (messages != null && messages.size() > 0) {
                processInChunks(messages.toArray(new String[0]));
            }
        } else if (commands.contains(cmd) && result instanceof CommandStatus.OK) {
            // The cast holds because startMoveChunk records only commands that implement
            // IdsProvider.
            markChunkMoved(((IdsProvider) cmd).getIds());
        }
        return result;
    }

    @Override
    protected final T startMoveChunk(String... messages) {
        T cmd = createMoveCommand2(messages);
        // Rejecting commands without IdsProvider before they are recorded is what keeps the cast
        // in onExecuteCommand from failing.
        if (!(cmd instanceof IdsProvider)) {
            throw new IllegalStateException("Main operation should implement " + IdsProvider.class);
        }
        commands.add(cmd);
        return cmd;
    }

    /**
     * The chunk command is the one the subclass makes for the ids.
     */
    @Override
    protected T createChunkCommand(String... ids) {
        // Unlike startMoveChunk, this neither checks for IdsProvider nor records the command, so
        // success of a command made here never reaches markChunkMoved.
        return createMoveCommand2(ids);
    }

    /**
     * Receives the ids of one chunk whose move command returned CommandStatus.OK.
     */
    protected abstract void markChunkMoved(String[] messages);

    protected abstract T createMoveCommand2(String... ids);
}
