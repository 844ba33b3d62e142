package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;

/**
 * The commands of one request of the user, run side by side: typically the read of the stored
 * data with the server sync that refreshes it, so the stored data shows before the server
 * answers. Its authorization status is the server sync's, for the access layer to resolve.
 */
public class RequestCommand extends BatchCommand implements AuthorizationAwareCommand {

    public RequestCommand(BaseCommand<?, ?>... commands) {
        super(commands);
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        for (BaseCommand<?, ?> command : getResults().keySet()) {
            if (command instanceof AuthorizationAwareCommand && ((AuthorizationAwareCommand) command).getAuthorizationStatus() != null) {
                return ((AuthorizationAwareCommand) command).getAuthorizationStatus();
            }
        }
        return null;
    }
}
