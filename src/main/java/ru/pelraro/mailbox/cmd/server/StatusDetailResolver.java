/*
 * Turns a command status into detail text. BAD_SESSION and NO_AUTH statuses carry a
 * ServerErrorInfo, which a subclass formats: the session provider's name, or the detail string.
 * Any other status, or one whose error info is null, yields null and sets the missingDetails flag.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class StatusDetailResolver {
    /**
     * Sticky: once any described status lacks details, the flag stays true for the life of the
     * instance.
     */
    private boolean missingDetails;

    public String describe(Object item) {
        @SuppressWarnings("unchecked")
        CommandStatus<?> status = (CommandStatus<?>) item;
        return describeStatus(status);
    }

    public String describeStatus(CommandStatus<?> status) {
        ServerErrorInfo mtRUError = null;
        if (status instanceof CommandStatus.BAD_SESSION) {
            mtRUError = ((CommandStatus.BAD_SESSION) status).getErrorInfo();
        } else if (status instanceof CommandStatus.NO_AUTH) {
            mtRUError = ((CommandStatus.NO_AUTH) status).getErrorInfo();
        }
        if (mtRUError == null) {
            missingDetails = true;
            return null;
        } else {
            return formatDetails(mtRUError);
        }
    }

    public boolean hasMissingDetails() {
        return missingDetails;
    }

    protected abstract String formatDetails(ServerErrorInfo mtRUError);

    public static class SessionDetailResolver extends StatusDetailResolver {

        @Override
        public String describe(Object item) {
            // Same path as the base describe, without the intermediate local.
            return super.describeStatus((CommandStatus<?>) item);
        }

        @Override
        protected String formatDetails(ServerErrorInfo mtRUError) {
            return mtRUError.getSessionProvider().getName();
        }
    }

    public static class AuthDetailResolver extends StatusDetailResolver {

        @Override
        public String describe(Object item) {
            return super.describeStatus((CommandStatus<?>) item);
        }

        @Override
        protected String formatDetails(ServerErrorInfo mtRUError) {
            return mtRUError.getDetail();
        }
    }
}
