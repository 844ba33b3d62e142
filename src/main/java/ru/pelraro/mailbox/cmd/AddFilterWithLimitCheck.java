/*
 * Extends FilterExistingCommand by also queuing an AddFilterCommand for the same mailbox and
 * filter parameters. It then inspects each queued command's result as it comes back and records
 * whether the server refused the new filter for being over a limit. The flag is set only inside
 * onExecuteCommand, so isOverLimit means something only after execution.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class AddFilterWithLimitCheck extends FilterExistingCommand {

    private boolean overLimit;

    public AddFilterWithLimitCheck(Context context, MailboxContext params, FilterParameters inFilterParams) {
        super(context, params, inFilterParams);

        addCommand(new AddFilterCommand(context, new AddFilterCommand.Params(params, inFilterParams)));
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T response = super.onExecuteCommand(cmd);
        // Only an ERROR status from the add-filter command whose data is exactly the string
        // "over_limit" sets the flag. Other errors and other commands' results pass through
        // unchanged, and the flag is never reset once set.
        if (cmd instanceof AddFilterCommand && (response instanceof CommandStatus.ERROR)
                && ((CommandStatus.ERROR) response).getData() instanceof String
                && (((String)((CommandStatus.ERROR) response).getData()).equals("over_limit"))) {
            overLimit = true;
        }

        return response;
    }
}
