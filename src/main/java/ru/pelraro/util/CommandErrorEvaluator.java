package ru.pelraro.util;

import ru.pelraro.mailbox.cmd.server.MailCommandStatus;

/**
 * Names the error of a failed folder rename for the analytics event; a folder that no longer
 * exists is an expected outcome and is ignored.
 */
public class CommandErrorEvaluator {
    private boolean mIgnored;

    public String evaluate(Object command) {
        Object result = CommandErrors.resultOf(command);
        mIgnored = result instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST;
        return CommandErrors.describe(result);
    }

    public boolean isIgnored() {
        return mIgnored;
    }
}
