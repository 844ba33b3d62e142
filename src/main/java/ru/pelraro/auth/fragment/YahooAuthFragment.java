package ru.pelraro.auth.fragment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;

/**
 * Sign-in of a Yahoo account on Yahoo's page.
 */
public class YahooAuthFragment extends WebOAuthFragment {

    @Override
    int getLogo() {
        return EmailServiceResources.MailServiceResources.YAHOO.getLogoResourceId();
    }

    @Override
    Authenticator.Type getType() {
        return Authenticator.Type.YAHOO_OAUTH;
    }

    @Override
    protected String getAnalyticsPrefix() {
        return "LoginYahoo";
    }
}
