package ru.pelraro;

/**
 * The OAuth client of one provider: id, secret, scope and redirect address. APP is the app's own
 * client at its service, which also names the app ("o2client") when the service trades a
 * provider's grant.
 */
public class OAuthParams {

    public static final OAuthParams APP = new OAuthParams("ru.pelraro.mailapp", "", "", "gmail.google.mail.app://oauth");
    public static final OAuthParams GOOGLE = new OAuthParams("gmail.google.mail.app.google", "",
            "https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email", "gmail.google.mail.app://oauth/google");
    public static final OAuthParams OUTLOOK = new OAuthParams("gmail.google.mail.app.outlook", "",
            "wl.imap wl.emails wl.offline_access", "gmail.google.mail.app://oauth/outlook");
    public static final OAuthParams YAHOO = new OAuthParams("gmail.google.mail.app.yahoo", "",
            "mail-w", "gmail.google.mail.app://oauth/yahoo");

    private final String mClientId;
    private final String mClientSecret;
    private final String mScope;
    private final String mRedirectUri;

    public OAuthParams(String clientId, String clientSecret, String scope, String redirectUri) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mScope = scope;
        mRedirectUri = redirectUri;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }
}
