/*
 * Sends a spam request for a set of mail threads to the threads spam endpoint. The request carries
 * the thread list from the shared thread parameters plus a POST "verified" flag, and the command
 * itself only passes its context and parameters to the base class.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath(path = {"api", "v1", "m", "threads", "services", "spam"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "SpamThread")
public class SpamThreadCommand extends BaseThreadCommand<SpamThreadCommand.Params> {

    public static class Params extends ThreadPostBaseParams {
        @Param(method= HttpMethod.POST, key="verified")
        private final boolean mIsVerified;

        /**
         * Convenience form that sends verified as false.
         */
        public Params(MailboxContext mailboxContext, Collection<MailThreadRepresentation> mailThreadRepresentations) {
            this(mailboxContext, false, mailThreadRepresentations);
        }

        public Params(MailboxContext mailboxContext, boolean isVerified, Collection<MailThreadRepresentation> mailThreadRepresentations) {
            super(mailboxContext, mailThreadRepresentations);
            mIsVerified = isVerified;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SpamThreadCommand.Params)) return false;
            if (!super.equals(o)) return false;

            SpamThreadCommand.Params params = (SpamThreadCommand.Params) o;

            // Mailbox and thread-list comparison is left to the base class, and this step only
            // adds the flag, so two params that differ only in verified are unequal.
            return mIsVerified == params.mIsVerified;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag
            // mixes in the same way a boxed Boolean would.
            result = 31 * result + (mIsVerified ? 1231 : 1237);
            return result;
        }
    }

    public SpamThreadCommand(Context context, Params params) {
        super(context, params);
    }
}
