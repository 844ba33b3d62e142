/*
 * Builds request parameters from a fixed code, then fetches configuration content with them. Once
 * the params command has run, its result is passed to a new ConfigContentCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.ConfigContentCommand;
import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.mailbox.content.MailboxContext;

public class ServiceCodeCommand extends ClassFilterCommandGroup {

    public ServiceCodeCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, ConfigContentCommand.class);
        addCommand(new CreateRbParamsCommand(context, "46602"));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof CreateRbParamsCommand) {
            // The result of the params command must be an RbParams.
            RbParams params = (RbParams) result;
            addCommand(new ConfigContentCommand(getContext(), params));
        }
        return result;
    }
}
