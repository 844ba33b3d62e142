package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;

/**
 * The commands of one request of the user, run side by side: typically the read of the stored
 * data with the server sync that refreshes it, so the stored data shows before the server
 * answers.
 */
public class RequestCommand extends BatchCommand {

    public RequestCommand(BaseCommand<?, ?>... commands) {
        super(commands);
    }
}
