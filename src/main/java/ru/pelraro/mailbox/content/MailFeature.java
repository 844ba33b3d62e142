/*
 * Declares mail features that depend on the account's setup, each as a fixed set of requirements.
 * Every constant pairs a transport check with optional extra checks. A caller gets the
 * requirements with getRequirements and asks each one whether it is satisfied for a
 * MailboxContext, passing feature-specific parameters of type P. Transport checks read only the
 * profile's transport type and ignore the parameters. The archive check reads only its one
 * parameter.
 */
package ru.pelraro.mailbox.content;

import java.util.Arrays;

import ru.pelraro.auth.Authenticator;

public class MailFeature<P> {

    /**
     * Most features need only the HTTP transport. SAVE_SENT_MESSAGES_SETTINGS needs IMAP, and
     * GOOGLE_ARCHIVE_ACTION also needs its own GoogleArchiveParams check.
     */
    public static final MailFeature<Void> UNSUBSCRIBE_MAIL = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> REDIRECT_MAIL = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> THREADS = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> EDIT_FOLDERS_LIST = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> USER_DATA = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> FILTERS = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> SAVE_TO_CLOUD = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> ADDRESS_BOOK = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> NOTIFICATIONS = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> ATTACHMENTS_SEARCH = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> SEARCH_SUGGESTIONS = new MailFeature<Void>(new HttpTransportRequirement<Void>());
    public static final MailFeature<Void> SAVE_SENT_MESSAGES_SETTINGS = new MailFeature<Void>(new ImapTransportRequirement<Void>());
    public static final MailFeature<GoogleArchiveParams> GOOGLE_ARCHIVE_ACTION = new MailFeature<GoogleArchiveParams>(new HttpTransportRequirement<GoogleArchiveParams>(), new GoogleArchiveRequirement());

    private final FeatureRequirement<P>[] mRequirements;

    @SuppressWarnings({"unchecked", "varargs"})
    private MailFeature(FeatureRequirement<P>... requirements) {
        // A feature with no requirement is rejected at construction, so every feature has at least
        // one check.
        if (requirements == null || requirements.length <= 0) {
            throw new IllegalArgumentException("please put checkers into params");
        }
        mRequirements = requirements;
    }

    /**
     * Returns a shallow copy, so callers cannot replace entries in the array that the static
     * constant shares.
     */
    public FeatureRequirement<P>[] getRequirements() {
        return Arrays.copyOf(mRequirements, mRequirements.length);
    }

    public static final class GoogleArchiveParams {
        private final boolean hasAllMailFolder;
        private final String accountType;

        public GoogleArchiveParams(boolean hasAllMailFolder, String accountType) {
            this.hasAllMailFolder = hasAllMailFolder;
            this.accountType = accountType;
        }
    }

    private static class GoogleArchiveRequirement extends FeatureRequirement<GoogleArchiveParams> {

        @SuppressWarnings("unchecked")
        @Override
        public boolean isSatisfied(MailboxContext mailboxContext, GoogleArchiveParams... params) {
            // Needs exactly one parameter; passing none or two throws, unlike the transport
            // checks, which accept any count.
            if (params == null || params.length != 1) {
                throw new IllegalArgumentException("put one param");
            }
            GoogleArchiveParams googleArchiveParams = params[0];
            // Satisfied only when the account type string equals the OAUTH type's toString and the
            // account has an all-mail folder. A null accountType simply yields false.
            return Authenticator.Type.OAUTH.toString().equals(googleArchiveParams.accountType)
                    && googleArchiveParams.hasAllMailFolder;
        }
    }

    private static class BaseTransportRequirement<P> extends FeatureRequirement<P> {

        private final MailboxProfile.TransportType mTransportType;

        private BaseTransportRequirement(MailboxProfile.TransportType transportType) {
            mTransportType = transportType;
        }

        @Override
        public boolean isSatisfied(MailboxContext mailboxContext, P... params) {
            // Compares by identity against the profile's transport type; the params are unused
            // here.
            MailboxProfile mailboxProfile = mailboxContext.getProfile();
            return mTransportType == mailboxProfile.getTransportType();
        }
    }

    private static class ImapTransportRequirement<P> extends BaseTransportRequirement<P> {

        private ImapTransportRequirement() {
            super(MailboxProfile.TransportType.IMAP);
        }
    }

    private static class HttpTransportRequirement<P> extends BaseTransportRequirement<P> {

        private HttpTransportRequirement() {
            super(MailboxProfile.TransportType.HTTP);
        }
    }

    /**
     * Contract that every feature check implements; the meaning of params is up to each subclass.
     */
    public static abstract class FeatureRequirement<T> {
        public abstract boolean isSatisfied(MailboxContext mailboxContext, T... params);
    }
}
