/*
 * Names a command status by its class's simple name, so an ERROR status gives "ERROR". Null and OK
 * give null and set a sticky flag recording that a success was seen.
 */
package ru.pelraro.mailbox.cmd.server;

public class StatusNameResolver {
    private boolean wasOk;

    public String describe(Object item) {
        @SuppressWarnings("unchecked")
        CommandStatus<?> status = (CommandStatus<?>) item;
        return describeStatus(status);
    }

    public String describeStatus(CommandStatus<?> status) {
        // A null status counts as OK for both the returned null and the flag.
        if (status == null || status instanceof CommandStatus.OK) {
            wasOk = true;
            return null;
        } else {
            return status.getClass().getSimpleName();
        }
    }

    public boolean hasOkStatus() {
        return wasOk;
    }
}
