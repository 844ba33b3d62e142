/*
 * Fetches search suggestions for a query from the server and keeps a copy of them for the caller.
 * The constructor queues the single request. When it finishes with OK, onExecuteCommand copies its
 * suggestion list into suggestions.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.MessageSuggestion;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetSuggestionsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class GetSuggestionsCmd extends AvatarChangeResult {

    private List<MessageSuggestion> suggestions;

    public GetSuggestionsCmd(Context context, MailboxContext mailboxContext, String query) {
        super(context, mailboxContext);
        addCommand(new GetSuggestionsRequestCommand(context, new GetSuggestionsRequestCommand.Params(mailboxContext, query)));
    }

    /**
     * Null until the request has finished with OK; after that, the list copied from its result.
     */
    public List<MessageSuggestion> getSuggestions() {
        return suggestions;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);

        if (command instanceof GetSuggestionsRequestCommand && result instanceof CommandStatus.OK) {
            GetSuggestionsRequestCommand.SuggestionsResult okData = (GetSuggestionsRequestCommand.SuggestionsResult)
                    ((GetSuggestionsRequestCommand) command).getOkData((CommandStatus.OK<?>) result);
            // Copied into a new list, so later changes to the result's list do not reach this one.
            suggestions = new ArrayList<>(okData.getSuggestions());
        }

        return result;
    }
}
