/*
 * Base network command for authorization requests. It builds its host provider from the command's
 * config, and its API interface supplies a factory whose response delegate always reports status
 * 200 and whose session holder leaves requests untouched. It also offers a helper that finds a
 * named cookie's value among a connection's Set-Cookie headers by matching each header against the
 * cookie name followed by a fixed pattern.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.app.res.Strings;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandConfig;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DefaultApiFeatures;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.ResponseProcessingCommand;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "NETWORK")
@LogConfig(logLevel = Level.V, logTag = "AsyncTaskCmd")
public abstract class CookieNetworkCommand<P, T> extends NetworkCommand<P, T> {

    private static final Log LOG = Log.getLog(CookieNetworkCommand.class);

    /**
     * Appended to the cookie name, which is used as regex text, not quoted. Group 1 lazily
     * captures everything after the equals sign up to the first semicolon. Because matching covers
     * the whole header, the header must begin with the name and contain a semicolon: with name
     * sid, "sid=abc; Path=/" yields abc, while "sid=abc" and "xsid=abc;" yield nothing.
     */
    public static final String COOKIE_REGEX = "\\s*=\\s*(.*?);.*?";

    public CookieNetworkCommand(Context context, P params) {
        super(context, params);
    }

    public CookieNetworkCommand(Context context, P params, ApiSettings hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected ApiSettings createHostProvider(CommandConfig config) {
        DefaultApiFeatures features = new DefaultApiFeatures(config.isSecure(), config.isCacheable(), config.isEnabledByDefault());
        // Resource ids are used only when both are non-zero; otherwise the config's fallback
        // scheme and host strings are used.
        if (config.schemeResId() != 0 && config.hostResId() != 0) {
            return new PreferenceHostProvider(getContext(), config.name(), config.schemeResId(), config.hostResId(), null, features);
        }
        return new PreferenceHostProvider(getContext(), config.name(), config.fallbackScheme(), config.fallbackHost(), null, features);
    }

    @Override
    protected CommandProtocol.ApiInterface getApiInterface() {
        return new AuthApiInterface();
    }

    protected String extractCookie(HttpURLConnection connection, String name) {
        List<String> cookieHeaders = null;
        // The exact key Set-cookie is tried first, then set-cookie; when neither is present a
        // warning is logged and the method returns null.
        if (connection.getHeaderFields().containsKey("Set-cookie")) {
            cookieHeaders = connection.getHeaderFields().get("Set-cookie");
        } else if (connection.getHeaderFields().containsKey("set-cookie")) {
            cookieHeaders = connection.getHeaderFields().get("set-cookie");
        } else {
            LOG.w("neither Set-cookie or set-cookie headers exist in connection");
        }
        if (cookieHeaders != null) {
            // Header values are tried in order and the first one that matches wins; null is
            // returned when none match.
            for (String item : cookieHeaders) {
                String res;
                if (null != (res = extractCookieInternal(item, name))) {
                    return res;
                }
            }
        }
        return null;
    }

    @Override
    public ServerErrorInfo getNoAuthInfo() {
        // Returns null; no error info is supplied for a missing authorization.
        return null;
    }

    public static class AuthApiFactory implements CommandProtocol.ApiFactory {

        @Override
        public BaseCommand<?, CommandStatus<?>> createCommand(Context context, String login) {
            // Returns null for every login.
            return null;
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand cmd) {
            // The delegate is an inner instance of the given command; a null command throws a
            // NullPointerException here.
            return Objects.requireNonNull(cmd).new ResponseDelegate() {
                @Override
                protected String getResponseStatusImpl(String statusHeaderValue) {
                    // Ignores the header value, so every response is treated as status 200.
                    return String.valueOf(200);
                }

                @Override
                protected CommandStatus<?> onFolderAccessDenied() {
                    // A denied folder access maps to a plain ERROR status.
                    return new CommandStatus.ERROR();
                }
            };
        }

        @Override
        public CommandProtocol.FileHolder createFileHolder(NetworkCommand cmd) {
            return new NoOpSessionCallback();
        }

        @Override
        public ApiSettings createApiSettings(Context context) {
            // A fresh device info object is packed into the extras under the key deviceInfo on
            // each call.
            Bundle extras = new Bundle();
            extras.putSerializable("deviceInfo", new RegDeviceInfo(context));
            return new PreferenceHostProvider(context, "registration", Strings.registrationScheme, Strings.registrationHost, extras);
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
            return new ResponseProcessingCommand(response, delegate);
        }
    }

    public static class AuthApiInterface implements CommandProtocol.ApiInterface {
        @Override
        public String getTokenType() {
            return null;
        }

        @Override
        public CommandProtocol.ApiFactory getApiFactory() {
            return new AuthApiFactory();
        }
    }

    public static class NoOpSessionCallback implements CommandProtocol.FileHolder {
        /**
         * Both overloads leave the connection and the URI builder unchanged and never throw.
         */
        @Override
        public void applySession(URLConnection connection) throws BadSessionException {
            // do nothing
        }

        @Override
        public void applySession(Uri.Builder builder) throws BadSessionException {
            // do nothing
        }
    }

    @Nullable
    protected static String extractCookieInternal(String original, String cookie) {
        String result = null;
        // The pattern is compiled anew on every call.
        Pattern pattern = Pattern.compile(cookie + COOKIE_REGEX);
        Matcher matcher = pattern.matcher(original);
        LOG.v(String.format("extract cookie %s", cookie));
        if (matcher.matches()) {
            // Group 1 holds the value between the equals sign and the first semicolon, with
            // surrounding spaces before it dropped.
            result = matcher.group(1);
            LOG.d(String.format("extract cookie %s found", cookie));
        }
        return result;
    }
}
