package ru.pelraro.mailapp;

/**
 * Fixed settings of the service the app works with.
 */
public final class AppConfig {

    public static final ServerConfig SERVER_CONFIG = new ServerConfig("pelraro.ru");

    private AppConfig() {
    }

    public static class ServerConfig {
        private final String mCookieDomain;

        ServerConfig(String cookieDomain) {
            mCookieDomain = cookieDomain;
        }

        /**
         * The domain the session cookie (Mpop) is set for in the web views.
         */
        public String getCookieDomain() {
            return mCookieDomain;
        }
    }
}
