/*
 * Base for command groups that act on many items. It splits the items into chunks of at most 100
 * and adds one command per chunk. Subclasses supply the chunk command through createChunkCommand
 * and say which commands are chunk commands, and only those pass acceptsCommand. The status
 * handler drops all remaining commands after a failed status, unless the failure is an auth
 * failure or a 400 error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MassOperationCmd")
public abstract class MassOperationCommand<CHUNK_ITEM, T extends BaseCommand<?, ? extends CommandStatus<?>>> extends CommandGroup {

    protected MassOperationCommand(Context context, MailboxContext mailboxContext, boolean isManualSync) {
        super(context, mailboxContext, isManualSync);
    }

    /**
     * Example: 250 items give chunks of 100, 100 and 50. Exactly 100 items make a single chunk,
     * and an empty array adds nothing.
     */
    protected void processInChunks(CHUNK_ITEM[] ids) {
        if (isLargeBatch(ids)) {
            List<CHUNK_ITEM[]> chunks = splitIntoChunks(ids);

            for (CHUNK_ITEM[] chunk : chunks) {
                addChunkCommand(chunk);
            }
        } else if (ids.length > 0) {
            addChunkCommand(ids);
        }
    }

    @SuppressWarnings("unchecked")
    protected void addChunkCommand(CHUNK_ITEM... chunk) {
        addCommand(startMoveChunk(chunk));
    }

    /**
     * Creates the command that sends one chunk.
     */
    protected T startMoveChunk(CHUNK_ITEM... chunk) {
        return createChunkCommand(chunk);
    }

    /**
     * Whether the command sends a chunk; only the statuses of chunk commands count for the
     * operation.
     */
    protected boolean isChunkCommand(BaseCommand<?, ?> command) {
        return false;
    }

    @Override
    protected boolean acceptsCommand(BaseCommand<?, ?> command) {
        return isChunkCommand(command);
    }

    private boolean isLargeBatch(CHUNK_ITEM[] items) {
        return items.length > 100;
    }

    private List<CHUNK_ITEM[]> splitIntoChunks(CHUNK_ITEM[] array) {
        int                   chunkSize    = 100;
        // Rounds up: 250 / 100 gives 2, plus 1 for the remainder, so 3 chunks; 200 gives exactly
        // 2.
        int                   chunksNumber = (array.length / chunkSize) + (array.length % chunkSize == 0 ? 0 : 1);
        List<CHUNK_ITEM[]>    chunks       = new ArrayList<>(chunksNumber);
        int chunkIndex = 0;
        // Every chunk but the last is full. The last one, added below, runs to the end of the
        // array.
        for (; chunkIndex < chunksNumber - 1; chunkIndex++) {
            chunks.add(copyChunk(array, chunkIndex * chunkSize, (chunkIndex + 1) * chunkSize));
        }
        chunks.add(copyChunk(array, (chunkIndex) * chunkSize, array.length));
        return chunks;
    }

    private CHUNK_ITEM[] copyChunk(CHUNK_ITEM[] array, int start, int end) {
        return Arrays.copyOfRange(array, start, end);
    }

    @SuppressWarnings("unchecked")
    @Override
    public StatusHandler getStatusHandler() {
        // A new handler is created on each call, and it holds no state.
        return new StatusHandler() {
            @Override
            public void onCommandStatus(CommandStatus<?> status, AvatarChangeResult control) {
                if (isNotOk(status)) {
                    // Auth failures and 400 errors keep the remaining commands queued; any other
                    // failure drops them.
                    if (!(isAuthFailure(status) || isBadRequest(status))) {
                        control.removeAllCommands();
                    }
                }
            }

            private boolean isNotOk(CommandStatus status) {
                return !CommandStatusHelper.statusOK(status);
            }

            private boolean isBadRequest(CommandStatus status) {
                // The status code is read from the error's data as an int.
                return (status instanceof CommandStatus.ERROR_WITH_STATUS_CODE)
                && (((CommandStatus.ERROR_WITH_STATUS_CODE) status).getData().intValue() == 400);
            }
            private boolean isAuthFailure(CommandStatus status) {
                return (status instanceof CommandStatus.NO_AUTH) || (status instanceof CommandStatus.BAD_SESSION);
            }
        };
    }

    protected abstract T createChunkCommand(CHUNK_ITEM... items);

}
