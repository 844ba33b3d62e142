package ru.pelraro.util;

/**
 * Names the error of a failed avatar or name change for the analytics event; a change the user
 * cancelled is silent.
 */
public class ErrorTracker {
    private boolean mSilent;

    public String analyzeError(Object command) {
        Object result = CommandErrors.resultOf(command);
        mSilent = CommandErrors.isCancelled(result);
        return CommandErrors.describe(result);
    }

    public boolean isSilent() {
        return mSilent;
    }
}
