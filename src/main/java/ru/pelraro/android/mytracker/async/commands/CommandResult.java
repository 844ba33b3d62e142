/*
 * Carries the success flag of one command run. It starts true, so each stage only has to clear it
 * on failure.
 */
package ru.pelraro.android.mytracker.async.commands;

/**
 * Result of asynchronous command execution
 * 
 */
public class CommandResult {
    private boolean success;

    public CommandResult() {
        success = true;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

}
