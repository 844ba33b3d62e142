/*
 * Fetches a search session hash by sending a GET to cgi-bin/abjs with now set to the literal text
 * "TIMESTAMP" and nojs=1. The custom delegate reports every body as status "OK", so the response
 * always reaches parseSessionId. That method reads the body as a JSON object and returns its
 * "AbjsHash" string inside a SessionIdResult. Because any body passes the status check, a
 * malformed or error body only fails at the parsing step, as a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath(segments = {"cgi-bin", "abjs"})
public class GetSearchSessionIdCommand extends AbstractGzipCommand<GetSearchSessionIdCommand.Params, GetSearchSessionIdCommand.SessionIdResult> {

    public static class Params extends CommandParams {
        /**
         * The value is sent exactly as written. No code in this class replaces it with a real
         * time.
         */
        @Param(method = HttpMethod.GET, name = "now")
        private static final String NOW = "TIMESTAMP";
        @Param(method = HttpMethod.GET, name = "nojs")
        private static final String NO_JS = String.valueOf(1);

        public Params(MailboxContext context) {
            super(context);
        }
    }

    public static class SessionIdResult {
        private final String hash;

        public SessionIdResult(String hash) {
            this.hash = hash;
        }

        public String getHash() {
            return this.hash;
        }
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    @Override
    protected SessionIdResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseSessionId(response);
    }

    public GetSearchSessionIdCommand(Context context, Params params) {
        super(context, params);
    }

    protected SessionIdResult parseSessionId(Response response) throws PostExecuteException {
        try {
            // A body such as {"AbjsHash":"abc"} gives a result whose hash is "abc". A body that is
            // not JSON, or lacks that key, throws JSONException here.
            return new SessionIdResult(new JSONObject(response.getText()).getString("AbjsHash"));
        } catch (JSONException e) {
            throw new PostExecuteException("bad json ?", e);
        }
    }

    protected CommandStatusHelper<Params, SessionIdResult>.Delegate createDelegate() {
        return new DefaultDelegate() {
            // Any response body is treated as a successful status
            @Override
            protected String getResponseStatusImpl(String body) {
                return "OK";
            }
        };
    }
}
