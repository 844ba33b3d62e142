/*
 * Sends an agent id and secret to a certification endpoint. The constructor wraps the given
 * ApiSettings in PathOverridingUrlProvider, so the request path becomes certifyUrl while the user
 * agent, platform params and signing still come from the original settings. parseResult reads the
 * OkResult from the response. It returns a SendAgentResult holding that result's value and data
 * plus the id and secret taken from the command's own params, so callers get back the credentials
 * they sent.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

public class OAuthSendAgentCommand extends OkResultCommand {
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseResult(response);
    }

    // Delegates everything to the wrapped settings but replaces the URL path with a fixed one
    private static class PathOverridingUrlProvider implements ApiSettings {
        private final String path;
        private final ApiSettings delegate;

        public PathOverridingUrlProvider(ApiSettings delegate, String path) {
            this.path = path;
            this.delegate = delegate;
        }

        @Override
        public Uri.Builder getUrlBuilder() {
            Uri.Builder builder = delegate.getUrlBuilder();
            // encodedPath replaces whatever path the delegate's builder held and does not
            // re-encode it, so the given path must already be percent-encoded.
            builder.encodedPath(path);
            return builder;
        }

        @Override
        public String getUserAgent() {
            return delegate.getUserAgent();
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder baseUrlBuilder) {
            delegate.getPlatformSpecificParams(baseUrlBuilder);
        }

        @Override
        public void sign(Uri.Builder builder, TokenSource tokenSource) {
            delegate.sign(builder, tokenSource);
        }
    }

    public OAuthSendAgentCommand(Context context, ApiSettings apiUrlProvider, String agentId, String agentSecret, String certifyUrl) {
        // The agent id and secret are stored in SendAgentParams, which parseResult reads back
        // later.
        super(context, new SendAgentParams(agentId, agentSecret), new PathOverridingUrlProvider(apiUrlProvider, certifyUrl));
    }

    @NonNull
    protected SendAgentResult parseResult(Response response) throws NetworkCommand.PostExecuteException {
        OkResultCommand.OkResult okResult = getOkResult(response);
        // The casts rely on getParams returning the SendAgentParams built in the constructor.
        return new SendAgentResult(okResult, ((SendAgentParams) getParams()).getAgentId(), ((SendAgentParams) getParams()).getAgentSecret());
    }

    public static class SendAgentResult extends OkResult {
        private final String agentSecret;
        private final String agentId;

        public SendAgentResult(OkResult result, String agentId, String agentSecret) {
            // The value and the data are both copied from the parsed result, so the wrapper
            // carries the same payload as the plain OkResult.
            super(result.getValue());
            this.agentSecret = agentSecret;
            setData(result.getData());
            this.agentId = agentId;
        }

        public String getAgentId() {
            return agentId;
        }

        public String getAgentSecret() {
            return agentSecret;
        }
    }


    public static class SendAgentParams {
        private final String agentId;
        private final String agentSecret;

        public SendAgentParams(String agentId, String agentSecret) {
            this.agentId = agentId;
            this.agentSecret = agentSecret;
        }

        public String getAgentId() {
            return agentId;
        }

        public String getAgentSecret() {
            return agentSecret;
        }
    }
}
