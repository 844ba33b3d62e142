package ru.pelraro.auth.fragment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;

/**
 * Sign-in of an Outlook (Hotmail, Live) account on Microsoft's page.
 */
public class OutlookAuthFragment extends WebOAuthFragment {

    @Override
    int getLogo() {
        return EmailServiceResources.MailServiceResources.OUTLOOK.getLogoResourceId();
    }

    @Override
    Authenticator.Type getType() {
        return Authenticator.Type.OUTLOOK_OAUTH;
    }

    @Override
    protected String getAnalyticsPrefix() {
        return "LoginOutlook";
    }
}
