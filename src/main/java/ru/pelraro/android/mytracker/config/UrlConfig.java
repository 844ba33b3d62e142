/*
 * Holds the event endpoint in a static field that getUrl reads; useAlternateUrl replaces it for
 * all later reads, with no call that switches it back.
 */
package ru.pelraro.android.mytracker.config;

public class UrlConfig {

    private static String url = "https://ad.pelraro.ru/appevent/";

    public static String getUrl() {
        return url;
    }

    public static void useAlternateUrl() {
        url = "https://r.my.com/appevent/";
    }

}
