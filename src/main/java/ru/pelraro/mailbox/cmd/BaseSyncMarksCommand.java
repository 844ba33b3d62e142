package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends local mark changes to the server: the threads of the account with the given change bits
 * are selected, and one mark command is queued for each chunk of them (at most 100 a request).
 * The group is OK when there is nothing to send or every mark was accepted.
 */
public abstract class BaseSyncMarksCommand extends AvatarChangeResult {

    private static final int CHUNK_SIZE = 100;

    private final ChangesBitmask mChangesMask;

    public BaseSyncMarksCommand(Context context, MailboxContext mailboxContext, ChangesBitmask changesMask) {
        super(context, mailboxContext);
        mChangesMask = changesMask;
        setResult(new CommandStatus.OK<Object>());
        addCommand(new SelectLocalChangedThreadsDbCmd(context,
                new SelectLocalChangedThreadsDbCmd.Params(mailboxContext.getProfile().getLogin(), changesMask)));
    }

    protected Context getAppContext() {
        return getContext();
    }

    protected ChangesBitmask getChangesMask() {
        return mChangesMask;
    }

    protected boolean isFailed(BaseCommand<?, ?> command) {
        return !CommandStatusHelper.statusOK(command.getResult());
    }

    /**
     * Queues one mark command for each chunk of the items; chunks keep the array's runtime type.
     */
    protected void addMarkCommands(Object[] items) {
        for (int from = 0; from < items.length; from += CHUNK_SIZE) {
            addCommand(createCommandFromArray(Arrays.copyOfRange(items, from, Math.min(from + CHUNK_SIZE, items.length))));
        }
    }

    protected abstract BaseCommand createCommandFromArray(Object[] array);
}
