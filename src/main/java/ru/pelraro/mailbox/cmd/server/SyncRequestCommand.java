package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs one server sync command with the authorization of its mailbox; the sync's status is the
 * result.
 *
 * @param <C> the type of the wrapped command
 */
public class SyncRequestCommand<C extends BaseCommand<?, ?>> extends AvatarChangeResult {

    private final C mCommand;

    public SyncRequestCommand(Context context, MailboxContext mailboxContext, C command) {
        super(context, mailboxContext);
        mCommand = command;
        addCommand(command);
    }

    /**
     * The wrapped sync command.
     */
    public C getCommand() {
        return mCommand;
    }
}
