/*
 * Builds people suggestions for search in two steps inside one composite command. The constructor
 * queues only a request for a search session id. When that request succeeds, a people search using
 * the returned hash is appended. When the people search succeeds, its results are copied into
 * people, and each suggestion gets a lowercase match string. The people list stays null until a
 * people search succeeds.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.PeopleSuggestion;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.GetSearchSessionIdCommand;
import ru.pelraro.mailbox.cmd.server.SearchPeopleCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.Transliterator;

public class SearchSuggestionsResult extends AvatarChangeResult {

    private List<PeopleSuggestion> people;

    public SearchSuggestionsResult(Context context, MailboxContext params) {
        super(context, params);
        addCommand(new GetSearchSessionIdCommand(context, new GetSearchSessionIdCommand.Params(params)));
    }

    public List<PeopleSuggestion> getPeople() {
        return people;
    }

    @Override
    @Nullable
    @CheckForNull
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);

        if (command instanceof GetSearchSessionIdCommand) {
            // A failed session-id request adds no follow-up, so people stays null.
            if (CommandStatusHelper.statusOK(result)) {
                final GetSearchSessionIdCommand sessionIdCommand = (GetSearchSessionIdCommand)command;
                final GetSearchSessionIdCommand.SessionIdResult sessionIdResult = sessionIdCommand.getOkData((CommandStatus)result);
                addCommand(new SearchPeopleCommand(mContext, new SearchPeopleCommand.Params(getMailboxContext(), sessionIdResult.getHash())));
            }
        } else if (command instanceof SearchPeopleCommand) {
            if (CommandStatusHelper.statusOK(result)) {
                final SearchPeopleCommand searchPeopleCommand = (SearchPeopleCommand)command;
                final SearchPeopleCommand.PeopleResult peopleResult = searchPeopleCommand.getOkData((CommandStatus)result);
                // The results are copied so that setting paths below changes this list rather than
                // the result object's own collection.
                people = new ArrayList<PeopleSuggestion>(peopleResult.getPeople());
                fillSearchQueries();
            }
        }

        return result;
    }

    private void fillSearchQueries() {
        for (PeopleSuggestion people : this.people) {
            people.setPath(buildSearchQuery(people.getName(), people.getEmail()));
        }
    }

    private String buildSearchQuery(String name, String email) {
        return new StringBuilder(name)
                .append(email)
                .append(Transliterator.getInstance().transliterate(name))
                .append(Transliterator.getInstance().transliterate(email))
                .toString().toLowerCase();
    }
}
