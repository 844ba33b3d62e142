package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.PeopleSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the people of the address book that searches are offered for, with the hash of the
 * search session (GetSearchSessionIdCommand): the payload's "people" are {"name", "email"}.
 */
@ApiPath({"cgi-bin", "abjs_people"})
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "SearchPeopleCommand")
public class SearchPeopleCommand extends AbstractGzipCommand<SearchPeopleCommand.Params, SearchPeopleCommand.PeopleResult> {

    public SearchPeopleCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected PeopleResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray people = new JSONArray(response.getText()).getJSONObject(2).getJSONArray("people");
            List<PeopleSuggestion> suggestions = new ArrayList<PeopleSuggestion>();
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                suggestions.add(new PeopleSuggestion(person.optString("name", ""), person.getString("email")));
            }
            return new PeopleResult(suggestions);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends CommandParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "hash")
        private final String mHash;

        public Params(MailboxContext context, String hash) {
            super(context);
            mHash = hash;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mHash != null ? mHash.equals(((Params) o).mHash) : ((Params) o).mHash == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mHash != null ? mHash.hashCode() : 0);
        }
    }

    public static class PeopleResult {
        private final List<PeopleSuggestion> mPeople;

        public PeopleResult(List<PeopleSuggestion> people) {
            mPeople = Collections.unmodifiableList(people);
        }

        public List<PeopleSuggestion> getPeople() {
            return mPeople;
        }
    }
}
