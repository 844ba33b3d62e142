/*
 * Sends local read/unread and flag changes of single messages to the marks endpoint as a POST.
 * Params.Builder turns each message's local-changes bitmask into MarkOperation entries keyed by
 * message id, and the base params class carries that map. The response body is never read;
 * createResult returns a new empty AppsFlyerParams.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"api", "v1", "messages", "marks"})
@CommandProtocol(type = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.I, logTag = "MarkMessageCommand")
public class MarkMessageCommand extends PostEncodedCommand {

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createResult(response);
    }

    public MarkMessageCommand(Context context, Params params) {
        super(context, params);
    }

    // Ignores the response and returns a new AppsFlyerParams on each call.
    protected AppsFlyerParams createResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new AppsFlyerParams();
    }

    public static class Params extends MarkCommandBaseParams<String> {
        public Params(MailboxContext mailboxContext, Map<MarkOperation, List<String>> map) {
            super(mailboxContext, map);
        }

        public static Params.Builder getBuilder() {
            return new Params.Builder();
        }

        /**
         * Fixed to true for every message mark request built from these params.
         */
        @Override
        protected boolean needAppendEmail() {
            return true;
        }

        public static class Builder extends MarkCommandBaseParams.BaseBuilder<String> {
            /**
             * Adds a mark only for a bit that changed locally, and takes its direction from the
             * message's current state. For example, an unread message whose read state changed
             * gets UNREAD_SET, and a read one gets UNREAD_UNSET. A message with neither bit
             * changed adds nothing, and one with both bits changed gets two marks under the same
             * id.
             */
            public void applyChanges(MailMessage message) {
                ChangesBitmask mask = new ChangesBitmask.Builder(message.getLocalChangesBitmask()).build();
                if (mask.isReadUnreadChanged()) {
                    if (message.isUnread()) {
                        addMark(MarkOperation.UNREAD_SET, message.getId());
                    } else {
                        addMark(MarkOperation.UNREAD_UNSET, message.getId());
                    }
                }
                if (mask.isFlagUnflagChanged()) {
                    if (message.isFlagged()) {
                        addMark(MarkOperation.FLAG_SET, message.getId());
                    } else {
                        addMark(MarkOperation.FLAG_UNSET, message.getId());
                    }
                }
            }
        }
    }
}
