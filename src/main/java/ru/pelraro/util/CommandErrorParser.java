package ru.pelraro.util;

/**
 * Names the error of a failed folder or filter command for the analytics event, and tells whether
 * it was only the lack of a connection, which is not reported.
 */
public class CommandErrorParser {
    private boolean mOfflineError;

    public String getError(Object command) {
        Object result = CommandErrors.resultOf(command);
        mOfflineError = CommandErrors.isConnectionError(result);
        return CommandErrors.describe(result);
    }

    /**
     * @return whether the last error read was the lack of a connection.
     */
    public boolean isOfflineError() {
        return mOfflineError;
    }
}
