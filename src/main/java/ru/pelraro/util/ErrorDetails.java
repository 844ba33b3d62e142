package ru.pelraro.util;

/**
 * Names the error of a failed filter update for the analytics event. {@link #hasError()} tells
 * that the outcome could not be described (no result, or only the lack of a connection), so there
 * is nothing to report.
 */
public class ErrorDetails {
    private boolean mHasError;

    public String describe(Object outcome) {
        Object result = CommandErrors.resultOf(outcome);
        mHasError = result == null || CommandErrors.isConnectionError(result);
        return CommandErrors.describe(result);
    }

    public boolean hasError() {
        return mHasError;
    }
}
