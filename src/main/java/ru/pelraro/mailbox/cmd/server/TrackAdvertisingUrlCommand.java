package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Opens an ad tracking URL as it is, without following redirects: a 2xx answer is OK, a
 * redirect is REDIRECT with the new location, so the caller can track that one too.
 */
@LogConfig(logLevel = Level.D, logTag = "TrackAdvertisingUrl")
public class TrackAdvertisingUrlCommand<P extends TrackAdvertisingUrlCommand.Params> extends AbstractGzipCommand<P, AppsFlyerParams> {

    public TrackAdvertisingUrlCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) {
        return Uri.parse(getParams().getUrl());
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    @Override
    protected void setUpSession(URLConnection connection) {
        // a tracking URL knows no session
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
        connection.setInstanceFollowRedirects(false);
    }

    @Override
    protected CommandStatus<?> processResponse(Response response) {
        int code = response.getStatusCode();
        if (isRedirect(code)) {
            return new CommandStatus.REDIRECT<String>(getConnection().getHeaderField("Location"));
        } else if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
            return new CommandStatus.OK<AppsFlyerParams>(new AppsFlyerParams());
        }
        return getErrorResponse(code);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    public static class Params extends CommandParams {
        private final String mUrl;

        public Params(MailboxContext context, String url) {
            super(context);
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mUrl != null ? mUrl.equals(((Params) o).mUrl) : ((Params) o).mUrl == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mUrl != null ? mUrl.hashCode() : 0);
        }
    }
}
