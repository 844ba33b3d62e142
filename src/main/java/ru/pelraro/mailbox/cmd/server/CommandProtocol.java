package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * The protocol family of a command: the name of an api (ApiFactories.ApiType, e.g.
 * "TORNADO_MPOP") and the provider class that resolves the name. The name may be written as
 * name, value, type or protocolName, the provider as protocol, protoClass, protocolClass or
 * factory; {@link Attributes} reads whichever is given.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandProtocol {

    String name() default "";

    String value() default "";

    String type() default "";

    String protocolName() default "";

    Class<? extends ApiProvider> protocol() default ApiProvider.class;

    Class<? extends ApiProvider> protoClass() default ApiProvider.class;

    Class<? extends ApiProvider> protocolClass() default ApiProvider.class;

    Class<? extends ApiProvider> factory() default ApiProvider.class;

    /**
     * Finds the api of a name.
     */
    interface ApiProvider {
        ApiInterface createApiInterface(String name);
    }

    /**
     * One api: the auth token type it needs and the factory of its parts.
     */
    interface ApiInterface {
        String getTokenType();

        ApiFactory getApiFactory();
    }

    /**
     * Builds the parts a command of one api works with.
     *
     * @param <H> the command type the parts are bound to
     */
    interface ApiFactory<H extends NetworkCommand> {

        /**
         * The command that gets the auth token of the account with this login, or null when the
         * api needs none.
         */
        BaseCommand<?, CommandStatus<?>> createCommand(Context context, String login);

        NetworkCommand.ResponseDelegate createResponseDelegate(H command);

        FileHolder createFileHolder(H command);

        ApiSettings createApiSettings(Context context);

        ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate);
    }

    /**
     * Puts the session of a command into its request: into the connection (headers, cookies) and
     * into the URL.
     */
    interface FileHolder {
        void applySession(URLConnection connection) throws NetworkCommand.BadSessionException;

        void applySession(Uri.Builder builder) throws NetworkCommand.BadSessionException;
    }

    /**
     * Reads the attributes of a CommandProtocol under any of their names.
     */
    final class Attributes {

        private Attributes() {
        }

        public static String apiName(CommandProtocol protocol) {
            for (String name : new String[]{protocol.name(), protocol.value(), protocol.type(), protocol.protocolName()}) {
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
            return null;
        }

        public static Class<? extends ApiProvider> providerClass(CommandProtocol protocol) {
            for (Class<? extends ApiProvider> provider : new Class[]{protocol.protocol(), protocol.protoClass(), protocol.protocolClass(), protocol.factory()}) {
                if (provider != ApiProvider.class) {
                    return provider;
                }
            }
            return ApiFactories.ApiFactoryProvider.class;
        }
    }
}
