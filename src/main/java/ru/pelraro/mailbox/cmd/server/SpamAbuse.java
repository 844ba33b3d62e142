/*
 * Reports the given message ids as spam by posting to cgi-bin/spamabuse under the LEGACY_MPOP
 * protocol. It reuses the move-message request base for the ids. The result is always an empty
 * AppsFlyerParams, whatever the response body contains. Params adds only fixed POST form fields
 * and GET flags to the base parameters, so two Params differ only in base state.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(pathSegments = { "cgi-bin", "spamabuse" })
@CommandProtocol(protocolName = "LEGACY_MPOP", protocolClass = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.I, logTag = "SpamAbuse")
public class SpamAbuse extends BaseMoveMessageRequest<SpamAbuse.Params> {

    public SpamAbuse(Context context, Params params) {
        super(context, params);
    }

    // The response is not read, and this method never throws.
    protected AppsFlyerParams buildResult(Response httpResponse) throws PostExecuteException {
        return new AppsFlyerParams();
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response httpResponse) throws PostExecuteException {
        return buildResult(httpResponse);
    }

    public static class Params extends BaseMoveMessageRequest.Params {

        @Param(method = HttpMethod.POST, name = "spamabuse")
        private static final String SPAMABUSE = "1";

        @Param(method = HttpMethod.POST, name = "confirm")
        private static final String CONFIRM = "on";

        @Param(method = HttpMethod.POST, name = "spam")
        private static final String SPAM = "1";

        @Param(method = HttpMethod.POST, name = "toblacklist")
        private static final String TOBLACKLIST = "";

        @Param(method = HttpMethod.POST, name = "delorig")
        private static final String DELORIG = "N";

        /**
         * The three GET flags are built with String.valueOf, so each one is sent as the text "1".
         */
        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);

        @Param(method = HttpMethod.GET, name = "ajaxmode")
        private static final String AJAX_MODE = String.valueOf(1);

        @Param(method = HttpMethod.GET, name = "noredir")
        private static final String NO_REDIR = String.valueOf(1);

        /**
         * A per-instance field with the same value in every instance, so equals and hashCode leave
         * it out.
         */
        @Param(method = HttpMethod.POST)
        private final String folder = String.valueOf(500002L);

        /**
         * The message ids go straight to the base class, which holds all state that varies between
         * instances.
         */
        public Params(MailboxContext mailboxContext, String... messagesIds) {
            super(mailboxContext, messagesIds);
        }

        @Override
        public boolean equals(Object o) {
            // Checks the exact class first, so a base Params holding the same ids is never equal
            // to a SpamAbuse.Params.
            return this == o || o != null && getClass() == o.getClass() && super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
