/*
 * Loads one mail thread representation by thread id and folder id. It runs a single
 * SelectMTRCommand inside a composite command and keeps the item from its response, so getThread
 * can return it after execution.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectMailThreadCommand extends CompositeCommand {

    private MailThreadRepresentation thread;

    public SelectMailThreadCommand(Context context, String threadId, long folderId) {
        addCommand(new SelectMTRCommand(context, new SelectMTRCommand.Params(threadId, folderId)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectMTRCommand) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            thread = (MailThreadRepresentation) response.getItem();
        } else {
            throw new IllegalStateException("use only for SelectMTRCommand");
        }
        return result;
    }

    /**
     * Null until the SelectMTRCommand has executed.
     */
    public MailThreadRepresentation getThread() {
        return thread;
    }
}
