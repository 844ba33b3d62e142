package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of the mail server commands: a network command run for one mailbox context. It holds the
 * response delegates of the two protocol families (legacy cgi-bin JSON arrays, whose element 1 is
 * the status and element 2 the payload, and Tornado api/v1 objects {"status", "body"}) and the
 * session holders that put the account's token into a request. Commands that name no protocol use
 * the legacy one with the Mpop session.
 */
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "CommandStatusHelper")
public abstract class CommandStatusHelper<P extends CommandParams, T> extends NetworkCommand<P, T> {

    private static final Log LOG = Log.getLog(CommandStatusHelper.class);

    /**
     * The cookie that carries the session of the legacy and Mpop protocols.
     */
    public static final String SESSION_COOKIE = "Mpop";
    /**
     * The query parameter that carries the OAuth token of the Tornado protocol.
     */
    public static final String TOKEN_PARAM = "token";

    public CommandStatusHelper(Context context, P params) {
        super(context, params);
    }

    public CommandStatusHelper(Context context, P params, ApiSettings settings) {
        super(context, params, settings);
    }

    public MailboxContext getMailboxContext() {
        P params = getParams();
        return params == null ? null : params.getMailboxContext();
    }

    /**
     * The login of the account the command runs for, or null without one.
     */
    public String getLogin() {
        MailboxContext context = getMailboxContext();
        MailboxProfile profile = context == null ? null : context.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public ServerErrorInfo getNoAuthInfo() {
        return new ServerErrorInfo(getLogin(), getAuthInfo(), null);
    }

    /**
     * The token of the session: the one set by the group that runs the command, or else the one
     * the api's token command gets for the account.
     */
    protected String requireAuthToken() throws BadSessionException {
        String token = getAuthToken();
        String login = getLogin();
        if (TextUtils.isEmpty(token) && login != null) {
            BaseCommand<?, CommandStatus<?>> tokenCommand = getApiInterface().getApiFactory().createCommand(getContext(), login);
            CommandStatus<?> status = tokenCommand == null ? null : tokenCommand.execute();
            if (statusOK(status)) {
                token = (String) status.getData();
                setAuthToken(token);
            }
        }
        if (TextUtils.isEmpty(token)) {
            throw new BadSessionException("No session for " + login);
        }
        return token;
    }

    /**
     * Base of the delegates of these commands; a folder that refuses access is taken to be the
     * current folder of the mailbox context.
     */
    public abstract class Delegate extends ResponseDelegate {

        public CommandStatusHelper<P, T> getCommand() {
            return CommandStatusHelper.this;
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            MailboxContext context = getMailboxContext();
            return new CommandStatus.FOLDER_ACCESS_DENIED(context == null ? -1L : context.getFolderId());
        }
    }

    /**
     * Delegate of the legacy protocol: the status is the string at element 1 of the response
     * array ("OK", "NoAuth", "AccessDenied", ...); an unreadable body gives an empty status.
     */
    public class DefaultDelegate extends Delegate {

        @Override
        protected String getResponseStatusImpl(String body) {
            try {
                return new JSONArray(body).optString(1, "");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Delegate of the Tornado protocol: the status is the "status" number of the response
     * object. A 403 there means the session is not accepted.
     */
    public class TornadoDelegate extends Delegate {

        @Override
        protected String getResponseStatusImpl(String body) {
            return String.valueOf(statusOf(body));
        }

        @Override
        protected CommandStatus<?> onError(Response response) {
            if (response.getStatusCode() == 200 && statusOf(response.getText()) == 403) {
                return onUnauthorized();
            }
            return super.onError(response);
        }

        private int statusOf(String body) {
            try {
                return new JSONObject(body).optInt("status", 0);
            } catch (JSONException e) {
                return 0;
            }
        }
    }

    /**
     * Session of the legacy protocol: the token is the value of the Mpop cookie.
     */
    public class LegacyFileHolder implements CommandProtocol.FileHolder {

        @Override
        public void applySession(URLConnection connection) throws BadSessionException {
            connection.addRequestProperty("Cookie", SESSION_COOKIE + "=" + requireAuthToken());
        }

        @Override
        public void applySession(Uri.Builder builder) throws BadSessionException {
            // the legacy session travels in the cookie only
        }
    }

    /**
     * Session of the legacy protocol with the Mpop token.
     */
    public class LegacyMpopFileHolder extends LegacyFileHolder {
    }

    /**
     * Session of the Tornado protocol with the Mpop token: the cookie, as for the legacy one.
     */
    public class TornadoMpopFileHolder extends LegacyFileHolder {
    }

    /**
     * Session of the Tornado protocol: the OAuth access token goes into the URL.
     */
    public class TornadoFileHolder implements CommandProtocol.FileHolder {

        @Override
        public void applySession(URLConnection connection) throws BadSessionException {
            // the token travels in the URL only
        }

        @Override
        public void applySession(Uri.Builder builder) throws BadSessionException {
            builder.appendQueryParameter(TOKEN_PARAM, requireAuthToken());
        }
    }
}
