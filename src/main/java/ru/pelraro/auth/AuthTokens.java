package ru.pelraro.auth;

/**
 * Names the AccountManager token types.
 */
public final class AuthTokens {

    /**
     * The client id of the app itself.
     */
    public static final String APP_CLIENT = "ru.pelraro.mailapp";

    private AuthTokens() {
    }

    /**
     * The type a token of the given kind is stored under for the client: the app's own tokens
     * keep the plain kind ("ru.pelraro.oauth2.access", ...), those of another client are scoped
     * by its id.
     */
    public static String tokenType(String client, String kind) {
        return APP_CLIENT.equals(client) ? kind : client + ":" + kind;
    }
}
