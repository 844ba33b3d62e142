/*
 * Sends a pong request without session data, in the URL or on the connection, and always yields an
 * empty AppsFlyerParams that ignores the response body. processResponse is overridden to build the
 * status directly from buildPongResult. A PostExecuteException from that method becomes an ERROR
 * status, and any other outcome is OK.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendPongCmd extends AbstractGzipCommand<SendPongCmd.PongCommandParams, AppsFlyerParams> {

    public SendPongCmd(Context context, PongCommandParams params, ApiSettings settings) {
        super(context, params, settings);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response httpResponse) throws PostExecuteException {
        return buildPongResult(httpResponse);
    }

    @NonNull
    protected AppsFlyerParams buildPongResult(Response httpResponse) throws PostExecuteException {
        return new AppsFlyerParams();
    }

    /**
     * Left empty so no session data is added to the request URL.
     */
    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
        //empty impl
    }

    /**
     * Left empty so no session is attached to the connection.
     */
    @Override
    protected void setUpSession(URLConnection connection) {
        //we don't need to set session
    }

    /**
     * buildPongResult does not throw here, but a subclass override that does is reported as ERROR
     * instead of propagating.
     */
    @Override
    protected CommandStatus<?> processResponse(Response response) {
        try {
            return new CommandStatus.OK<>(buildPongResult(response));
        } catch (PostExecuteException e) {
            return new CommandStatus.ERROR<>(e);
        }
    }

    public static class PongCommandParams extends CommandParams {
        public PongCommandParams(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
