/*
 * Edits an existing mail filter by reusing the add-filter command with a different endpoint, and
 * adds the filter id to the JSON it sends. Its response processor reads the status code inside the
 * body of an HTTP 200 response and reports an error when that code is 400. Any other response goes
 * to the inherited processing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * This path replaces the endpoint, while the request building and response handling come from
 * AddFilterCommand.
 */
@UrlPath(segments = {"api", "v1", "filters", "edit"})
public class UpdateFilterCommand extends AddFilterCommand {

    public UpdateFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, CommandProtocol.ApiFactory apiFactory, NetworkCommand<AddFilterCommand.Params, AddFilterCommand.Result>.ResponseDelegate xmlDelegate) {
        return new ResponseProcessingCommand(response, xmlDelegate) {
            @Override
            public CommandStatus<?> process() {
                // a failed edit may come back inside a successful HTTP response
                if (getResponse().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    getResponse().decodeTextLegacy();
                    // The body is decoded before its text is read for the status. Integer.parseInt
                    // throws if the status text is not a decimal integer.
                    int responseCode = Integer.parseInt(getDelegate().getResponseStatus(getResponse().getText()));
                    if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST){
                        return new CommandStatus.ERROR<>();
                    }
                }
                // Non-200 responses, and 200 responses whose status is anything other than 400,
                // are handled as for adding a filter.
                return super.process();
            }
        };

    }

    // Takes the same constructors as the parent params and changes only the filter JSON.
    public static class Params extends AddFilterCommand.Params {

        public Params(MailboxContext mailboxContext, FilterParameters filterParameters) {
            super(mailboxContext, filterParameters);
        }

        public Params(MailboxContext mailboxContext, FilterParameters filterParameters, String email) {
            super(mailboxContext, filterParameters, email);
        }

        @Override
        protected JSONObject buildFilter() {
            JSONObject jsonObject = super.buildFilter();
            try {
                // The id marks which existing filter the server should edit. If put fails, the
                // JSON goes out without the id.
                jsonObject.put("id", getFilterId());
            } catch (JSONException e) {
                // ignore
            }
            return jsonObject;
        }
    }
}
