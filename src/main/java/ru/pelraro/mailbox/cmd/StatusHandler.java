package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Reacts to the status of each command a {@link CommandGroup} accepts; the group passes itself as
 * the control, so a handler can drop the commands still queued.
 */
public interface StatusHandler {
    void onCommandStatus(CommandStatus<?> status, AvatarChangeResult control);
}
