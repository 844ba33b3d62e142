/*
 * Runs a paged mail search as a GET request and parses the JSON reply into a SearchResult. The
 * constructor caches the profile login and the search object from Params. Params turns the page,
 * page size, snippet limit and search object into query parameters. parseResponse takes the
 * top-level array's element 2 and reads the server total from its index 1 and the message arrays
 * from its index 2. Each message array is parsed with the cached login and the snippet limit, and
 * any JSON error becomes a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.SearchResult;
import ru.pelraro.mailbox.cmd.server.parsers.JsonArrayMessageParser;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(pathSegments = {"cgi-bin", "gosearch"})
@LogConfig(logLevel = Level.I, logTag = "SearchMailsRequestCommand")
public class SearchMailsRequestCommand extends AbstractGzipCommand<SearchMailsRequestCommand.Params, SearchResult> {

    private final String login;
    private final MailboxSearch search;

    // Passes null ApiSettings to the package-private constructor, leaving the superclass to decide
    // what that means.
    public SearchMailsRequestCommand(Context context, Params params) {
        this(context, params, null);
    }

    SearchMailsRequestCommand(Context context, Params params, ApiSettings apiSettings) {
        super(context, params, apiSettings);
        // Read once here, so a Params whose mailbox context or profile is null fails at
        // construction rather than at parse time.
        login = getParams().getMailboxContext().getProfile().getLogin();
        search = getParams().getSearch();
    }

    @Override
    protected SearchResult onPostExecuteRequest(Response httpResponse) throws PostExecuteException {
        return parseResponse(httpResponse);
    }

    @NonNull
    protected SearchResult parseResponse(Response httpResponse) throws PostExecuteException {
        try {
            // The expected shape is an array whose index 2 is itself [?, total, messages]; for [a,
            // b, [x, 57, [[..], [..]]]] the total is 57 and two messages are parsed.
            JSONArray jsonMsgArray = new JSONArray(httpResponse.getText())
                    .getJSONArray(2);
            // Kept apart from the list size, so the result carries whatever count the server
            // reports, not the number of messages parsed here.
            int serverMsgsTotal = jsonMsgArray.getInt(1);
            JSONArray msgsArray = jsonMsgArray.getJSONArray(2);
            List<MailMessage> mailMessageList = new ArrayList<>(msgsArray.length());
            // The raw field is passed, so a limit of 0 reaches the parser as 0, although the query
            // getter turns it into null.
            JsonArrayMessageParser messageParser = new JsonArrayMessageParser(login, getParams().mSnippetLimit);

            // One malformed element throws JSONException and aborts the whole parse, so no partial
            // result is returned.
            for (int i = 0, count = msgsArray.length(); i < count; ++i) {
                mailMessageList.add(messageParser.parseMessage(msgsArray.getJSONArray(i)));
            }

            return new SearchResult(mailMessageList, serverMsgsTotal, search);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends CommandParams {

        /**
         * The static constants are sent unchanged with every search request.
         */
        @Param(method = HttpMethod.GET, name = "json")
        private static final String PARAM_VALUE_JSON = "Y";
        @Param(method = HttpMethod.GET, name = "mobile")
        private static final int PARAM_VALUE_MOBILE = 1;

        @Param(method = HttpMethod.GET, name = "count")
        private final Integer mCount;
        @Param(method = HttpMethod.GET, name = "page")
        private final Integer mPage;
        /**
         * Sent through the getter, so the value that goes out is the one after the zero check
         * below.
         */
        @Param(method = HttpMethod.GET, name = "snippet_limit", useGetter = true, getterName = "getSnippetLimitQueryValue")
        private final Integer mSnippetLimit;


        /**
         * Typed as a complex object for the parameter builder rather than sent as one named value.
         */
        @Param(method = HttpMethod.GET, type = Param.Type.COMPLEX_OBJECT)
        private final MailboxSearch mSearch;

        /**
         * The int arguments are boxed into the Integer fields, so these fields are never null,
         * which equals and hashCode depend on.
         */
        public Params(MailboxContext mailboxContext, int page, int messageCountOnPage, int snippetLimit, MailboxSearch search) {
            super(mailboxContext);
            mCount = messageCountOnPage;
            mPage = page;
            mSnippetLimit = snippetLimit;
            mSearch = search;
        }

        public int getCount() {
            return mCount;
        }

        public int getPage() {
            return mPage;
        }

        /**
         * A limit of 0 yields null, so no number is sent; any other value, such as 200, is
         * returned unchanged.
         */
        public Integer getSnippetLimitQueryValue() {
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

        public MailboxSearch getSearch() {
            return mSearch;
        }

        /**
         * Requires the exact same class and superclass equality, then compares all four fields,
         * with a null search allowed.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (!mCount.equals(params.mCount)) return false;
            if (!mPage.equals(params.mPage)) return false;
            if (!mSnippetLimit.equals(params.mSnippetLimit)) return false;
            return mSearch != null ? mSearch.equals(params.mSearch) : params.mSearch == null;

        }

        @Override
        public int hashCode() {
            // Unboxes the Integer fields and mixes them with the superclass hash, using the same
            // fields as equals.
            int result = super.hashCode();
            result = 31 * result + mCount;
            result = 31 * result + mPage;
            result = 31 * result + mSnippetLimit;
            result = 31 * result + (mSearch != null ? mSearch.hashCode() : 0);
            return result;
        }
    }
}
