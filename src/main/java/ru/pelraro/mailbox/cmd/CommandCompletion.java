package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Completion of the commands a {@link CommandGroup} accepts.
 */
public interface CommandCompletion {

    /**
     * Gets the status of each accepted command once it has run, with the group that ran it.
     */
    interface Listener {
        void onCompleted(CommandStatus<?> status, AvatarChangeResult command);
    }
}
