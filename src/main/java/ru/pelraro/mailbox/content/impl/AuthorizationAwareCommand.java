package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * A command that reports how its authorization went (not authorized, folder locked, the account
 * needs another transport), so that the access layer can ask the user to resolve it.
 */
public interface AuthorizationAwareCommand {

    CommandStatus<?> getAuthorizationStatus();
}
