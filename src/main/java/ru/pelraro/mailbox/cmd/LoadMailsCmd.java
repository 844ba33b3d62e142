/*
 * Loads mails from the local store and falls back to the content load only when the store has
 * nothing. Both commands are queued in that order. When the loader returns a successful response
 * with a count above zero, all remaining commands are removed, so the content load never runs.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class LoadMailsCmd<T, ID> extends ClassFilterCommandGroup {
    /**
     * Held so the loader's result can be recognised by identity.
     */
    private AbstractDaoCommand<LoadMailsParams<ID>, T, Integer> loader;

    public LoadMailsCmd(Context context, MailboxContext mailboxContext, AbstractDaoCommand<LoadMailsParams<ID>, T, Integer> loader, ContentLoadCommand<?, ?, ?> contentLoadCommand) {
        super(context, mailboxContext, ContentLoadCommand.class);
        this.loader = loader;
        addCommand(loader);
        addCommand(contentLoadCommand);
    }

    @Nullable
    @CheckForNull
    @Override
    protected <V> V onExecuteCommand(BaseCommand<?, V> command) {
        V result = super.onExecuteCommand(command);
        if (command == loader && result != null && !((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed()
                && ((AsyncDbHandler.CommonResponse<?, ?>) result).getCount() > 0) {
            removeAllCommands();
        }
        return result;
    }
}
