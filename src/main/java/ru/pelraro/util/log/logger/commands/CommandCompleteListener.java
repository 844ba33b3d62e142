/*
 * Routes a finished command's result to onCommandSuccess when isIsOk is true, and otherwise to
 * onCommandFail with that result.
 */
package ru.pelraro.util.log.logger.commands;

public abstract class CommandCompleteListener {

    public void onCommandComplete(SendStatisticsCommand.Result result) {
        if (result.isIsOk()) {
            onCommandSuccess();
        } else {
            onCommandFail(result);
        }
    }

    protected abstract void onCommandSuccess();

    protected abstract void onCommandFail(SendStatisticsCommand.Result result);
}
