/*
 * Composite command that moves a set of message ids by queuing one or two MoveMessage
 * sub-commands. Each sub-command's result overwrites the composite's result, so the result of the
 * last one executed is kept. It exposes the ids through IdsProvider, which chunked move bases use
 * to mark chunks moved.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.IdsProvider;

public class MoveMessagesCommand extends AvatarChangeResult implements IdsProvider {

    private final MoveMessage.Params params;

    public MoveMessagesCommand(Context context, MoveMessage.Params params) {
        super(context, params.getMailboxContext());
        this.params = params;
        // When the target folder id is -1, a MoveMessage to folder 500002 with the same ids is
        // queued before the move built from the given params.
        if (params.getFolderIdTo() == -1L) {
            addCommand(new MoveMessage(context, new MoveMessage.Params(params.getMailboxContext(), 500002L, params.getIdsToMove())));

        }
        addCommand(new MoveMessage(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Each executed sub-command replaces the stored result, so the result left standing is the
        // one from the last sub-command run.
        setResult(result);
        return result;
    }

    @Override
    public String[] getIds() {
        // A copy is returned so callers cannot alter the array held in params.
        return Arrays.copyOf(params.mIdsToMove, params.mIdsToMove.length);
    }
}
