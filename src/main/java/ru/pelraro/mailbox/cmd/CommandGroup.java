package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A mailbox command group whose result is the status of the commands it accepts. Each status of
 * an accepted command goes to the group's completion listener, which by default passes it to the
 * status handler; the default handler drops the queued commands once a command fails, except for
 * an auth or session failure, which the group re-authorizes.
 */
public class CommandGroup extends AvatarChangeResult {

    private final CommandCompletion.Listener mListener;

    private boolean mCurrentAccepted = true;

    public CommandGroup(Context context, @Nullable MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
        mListener = createListener();
    }

    /**
     * Whether the status of the given command counts for the group; all commands by default.
     */
    protected boolean acceptsCommand(BaseCommand<?, ?> command) {
        return true;
    }

    public CommandCompletion.Listener createListener() {
        return new CommandCompletion.Listener() {
            @Override
            public void onCompleted(CommandStatus<?> status, AvatarChangeResult command) {
                getStatusHandler().onCommandStatus(status, command);
            }
        };
    }

    public StatusHandler getStatusHandler() {
        return new StatusHandler() {
            @Override
            public void onCommandStatus(CommandStatus<?> status, AvatarChangeResult control) {
                if (!CommandStatusHelper.statusOK(status) && !(status instanceof CommandStatus.NO_AUTH)
                        && !(status instanceof CommandStatus.BAD_SESSION)) {
                    control.removeAllCommands();
                }
            }
        };
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        boolean accepted = acceptsCommand(command);
        synchronized (this) {
            mCurrentAccepted = accepted;
        }
        T result = super.onExecuteCommand(command);
        if (accepted && result instanceof CommandStatus) {
            mListener.onCompleted((CommandStatus<?>) result, this);
        }
        return result;
    }

    /**
     * Statuses of commands the group does not accept do not become its result.
     */
    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        boolean accepted;
        synchronized (this) {
            accepted = mCurrentAccepted;
        }
        if (accepted) {
            super.onSetStatusFromExecutedCommand(status);
        }
    }
}
