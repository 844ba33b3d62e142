/*
 * Runs one database check for which filters already exist for the current profile's login and the
 * given filter parameters, then keeps the returned list. onExecuteCommand captures the list only
 * from an OK CheckFilterExisting result, so getExistingFilters stays null until then or when the
 * check fails.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.CheckFilterExisting;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterExistingCommand extends AvatarChangeResult {

    private List<String> existingFilters;

    public FilterExistingCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        // The public form passes a null extra login; the protected form lets subclasses supply one
        // to the check params.
        this(context, mailboxContext, parameters, null);
    }

    protected FilterExistingCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters, String login) {
        super(context, mailboxContext);
        CheckFilterExisting cmd = new CheckFilterExisting(context, new CheckFilterExisting.CheckFilterParams(mailboxContext.getProfile().getLogin(), parameters, login));
        addCommand(cmd);
    }

    public List<String> getExistingFilters() {
        return existingFilters;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof CheckFilterExisting && AbstractDaoCommand.statusOK(result)) {
            AsyncDbHandler.CommonResponse<CheckFilterExisting.CheckFilterParams, List<String>> response = (AsyncDbHandler.CommonResponse<CheckFilterExisting.CheckFilterParams, List<String>>) result;
            existingFilters = response.getObj();
        }
        return result;
    }
}
