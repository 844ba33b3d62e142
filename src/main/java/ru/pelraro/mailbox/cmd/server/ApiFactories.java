/*
 * Maps each mail API variant to a factory that builds what a command needs for it: a token-loading
 * command, a response delegate, a file holder, endpoint settings read from preferences, and a
 * response processor. ApiFactoryProvider turns a stored name into an ApiType constant, and that
 * constant supplies its token type and its factory. The four factories here differ in token type,
 * delegate (DefaultDelegate or TornadoDelegate), file holder, preference key and processor
 * (LegacyResponseProcessor or ResponseProcessingCommand). IMAP gets its factory from
 * ImapCommandFactory. Delegates and file holders are inner classes, so each one is bound to the
 * helper passed in.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import gmail.google.mail.app.R;

import ru.pelraro.auth.AuthTokens;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.imap.ImapCommandFactory;

public class ApiFactories {

    /**
     * LEGACY uses the plain "ru.pelraro" token type, DefaultDelegate, and the "mail_api" settings
     * with the auth scheme and authstat host.
     */
    static class LegacyFactory implements CommandProtocol.ApiFactory<CommandStatusHelper> {

        /**
         * Loads a token of the same type as ApiType.LEGACY's getTokenType, so the token loaded
         * here and the type the enum reports agree.
         */
        @Override
        public BaseCommand<?, CommandStatus<?>> createCommand(Context context, String token) {
            return new TokenLoadCommand(context, new TokenLoadCommand.TokenParams(token, "ru.pelraro"));
        }

        @Override
        public CommandStatusHelper.Delegate createResponseDelegate(CommandStatusHelper helper) {
            // The helper.new form creates an inner instance tied to that helper, so each helper
            // gets its own delegate rather than a shared one.
            return helper.new DefaultDelegate();
        }

        @Override
        public CommandProtocol.FileHolder createFileHolder(CommandStatusHelper helper) {
            return helper.new LegacyFileHolder();
        }

        @Override
        public ApiSettings createApiSettings(Context context) {
            return new PreferenceHostProvider(context, "mail_api", R.string.auth_default_scheme, R.string.authstat_default_host);
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate responseDelegate) {
            // Paired with DefaultDelegate from createResponseDelegate; LegacyMpopFactory uses the
            // same pairing.
            return new LegacyResponseProcessor(response, responseDelegate);
        }
    }

    /**
     * Uses the OAuth2 access token type built by AuthTokens.tokenType, the same value
     * ApiType.TORNADO reports, with TornadoDelegate and the "new_mail_api" preference settings.
     */
    static class TornadoFactory implements CommandProtocol.ApiFactory<CommandStatusHelper> {

        @Override
        public BaseCommand<?, CommandStatus<?>> createCommand(Context context, String token) {
            return new TokenLoadCommand(context, new TokenLoadCommand.TokenParams(token, AuthTokens.tokenType("ru.pelraro.mailapp", "ru.pelraro.oauth2.access")));
        }

        @Override
        public CommandStatusHelper.Delegate createResponseDelegate(CommandStatusHelper helper) {
            return helper.new TornadoDelegate();
        }

        @Override
        public CommandProtocol.FileHolder createFileHolder(CommandStatusHelper helper) {
            return helper.new TornadoFileHolder();
        }

        @Override
        public ApiSettings createApiSettings(Context context) {
            return new PreferenceHostProvider(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host
            );
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate responseDelegate) {
            // ResponseProcessingCommand first checks the HTTP status and then the numeric status
            // the delegate reads from the body.
            return new ResponseProcessingCommand(response, responseDelegate);
        }
    }

    /**
     * Shares TORNADO's delegate, settings and processor, but loads the mpop token type and uses
     * its own file holder.
     */
    static class TornadoMpopFactory implements CommandProtocol.ApiFactory<CommandStatusHelper> {

        @Override
        public BaseCommand<?, CommandStatus<?>> createCommand(Context context, String token) {
            return new TokenLoadCommand(context, new TokenLoadCommand.TokenParams(token, "ru.pelraro.mpop.token"));
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(CommandStatusHelper helper) {
            return helper.new TornadoDelegate();
        }

        @Override
        public CommandProtocol.FileHolder createFileHolder(CommandStatusHelper helper) {
            return helper.new TornadoMpopFileHolder();
        }

        @Override
        public ApiSettings createApiSettings(Context context) {
            return new PreferenceHostProvider(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host
            );
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate responseDelegate) {
            return new ResponseProcessingCommand(response, responseDelegate);
        }
    }

    /**
     * Keeps LEGACY's delegate and processor, but loads the mpop token and reads the "mail_api"
     * settings with the mail_api scheme and host resources instead of the auth ones.
     */
    static class LegacyMpopFactory implements CommandProtocol.ApiFactory<CommandStatusHelper> {

        @Override
        public BaseCommand<?, CommandStatus<?>> createCommand(Context context, String token) {
            return new TokenLoadCommand(context, new TokenLoadCommand.TokenParams(token, "ru.pelraro.mpop.token"));
        }

        @Override
        public CommandStatusHelper.Delegate createResponseDelegate(CommandStatusHelper helper) {
            return helper.new DefaultDelegate();
        }

        @Override
        public CommandProtocol.FileHolder createFileHolder(CommandStatusHelper helper) {
            return helper.new LegacyMpopFileHolder();
        }

        @Override
        public ApiSettings createApiSettings(Context context) {
            return new PreferenceHostProvider(context, "mail_api", R.string.mail_api_defualt_scheme, R.string.mail_api_default_host
            );
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate responseDelegate) {
            return new LegacyResponseProcessor(response, responseDelegate);
        }
    }

    /**
     * Enum valueOf throws IllegalArgumentException when data names no constant and
     * NullPointerException when data is null. The stored string must therefore be an exact
     * constant name, such as "TORNADO".
     */
    public static class ApiFactoryProvider implements CommandProtocol.ApiProvider {

        @Override
        public CommandProtocol.ApiInterface createApiInterface(String data) {
            return ApiType.valueOf(data);
        }
    }

    /**
     * Each constant pairs the token type it authenticates with and the factory that builds its
     * commands. TORNADO_MPOP and LEGACY_MPOP share a token type and differ only by factory.
     */
    enum ApiType implements CommandProtocol.ApiInterface {
        LEGACY("ru.pelraro", new LegacyFactory()),
        TORNADO(AuthTokens.tokenType("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"), new TornadoFactory()),
        TORNADO_MPOP("ru.pelraro.mpop.token", new TornadoMpopFactory()),
        LEGACY_MPOP("ru.pelraro.mpop.token", new LegacyMpopFactory()),
        /**
         * IMAP has no token type, so getTokenType returns null for it.
         */
        IMAP(null, new ImapCommandFactory());

        private final String mPrimaryTokenType;
        /**
         * Enum constants serialize by name alone, so the factory is never written out.
         * Deserialization yields the same constant, which still holds its factory.
         */
        private final transient CommandProtocol.ApiFactory apiFactory;

        ApiType(String tokenType, CommandProtocol.ApiFactory apiFactory) {
            mPrimaryTokenType = tokenType;
            this.apiFactory = apiFactory;
        }

        @Override
        public String getTokenType() {
            return mPrimaryTokenType;
        }

        @Override
        public CommandProtocol.ApiFactory getApiFactory() {
            return apiFactory;
        }
    }
}
