package ru.pelraro.util;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.FilterUpdateResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Reads the outcome of a finished command for the analytics error events: the command's result,
 * or the result of a filter update, named by its status class (e.g. "ERROR_CONNECTION_TIMEOUT").
 */
final class CommandErrors {

    private CommandErrors() {
    }

    /**
     * @return the result held by a command or filter update, or the object itself.
     */
    static Object resultOf(Object outcome) {
        if (outcome instanceof BaseCommand) {
            return ((BaseCommand<?, ?>) outcome).getResult();
        }
        if (outcome instanceof FilterUpdateResult) {
            return ((FilterUpdateResult) outcome).getResult();
        }
        return outcome;
    }

    /**
     * @return the status name of the result, with the server's code or message when it carries
     * one; "null" without a result.
     */
    static String describe(Object result) {
        if (result == null) {
            return "null";
        }
        if (result instanceof CommandStatus) {
            Object data = ((CommandStatus<?>) result).getData();
            String name = result.getClass().getSimpleName();
            return data instanceof Number || data instanceof String ? name + "(" + data + ")" : name;
        }
        return result.getClass().getSimpleName();
    }

    static boolean isConnectionError(Object result) {
        return result instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT;
    }

    static boolean isCancelled(Object result) {
        return result instanceof CommandStatus.CANCELLED || result instanceof CommandStatus.AUTH_CANCELLED;
    }
}
