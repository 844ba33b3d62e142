package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends a session on the server: cgi-bin/logout with the session's own Mpop cookie (not the
 * current account's). Any answer below 400 counts as done; the last answer is kept for the
 * subclasses, which decide what becomes of the stored session.
 */
@ApiPath({"cgi-bin", "logout"})
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "LogoutRequestCommand")
public class LogoutRequestCommand extends AbstractGzipCommand<LogoutRequestCommand.Params, AppsFlyerParams> {

    private Response mLastResponse;

    public LogoutRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
        connection.addRequestProperty("Cookie", SESSION_COOKIE + "=" + getParams().mCookie);
    }

    @Override
    protected void onSetupSessionInUrl(android.net.Uri.Builder builder) {
        // the session goes in the cookie only
    }

    @Override
    protected CommandStatus<?> processResponse(Response response) {
        mLastResponse = response;
        int code = response.getStatusCode();
        if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST) {
            return new CommandStatus.OK<AppsFlyerParams>(new AppsFlyerParams());
        }
        return getErrorResponse(code);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    /**
     * The answer of the last attempt, or null when no answer came.
     */
    public Response getLastResponse() {
        return mLastResponse;
    }

    /**
     * The session cookie to end.
     */
    public static class Params extends CommandParams {
        final String mCookie;

        public Params(MailboxContext mailboxContext, String cookie) {
            super(mailboxContext);
            mCookie = cookie;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mCookie != null ? mCookie.equals(params.mCookie) : params.mCookie == null;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mCookie != null ? mCookie.hashCode() : 0);
        }
    }
}
