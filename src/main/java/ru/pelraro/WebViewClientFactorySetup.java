package ru.pelraro;

import ru.pelraro.fragments.mailbox.WebViewClientFactory;
import ru.pelraro.fragments.mailbox.WebViewClientFactoryImpl;

/**
 * Registers the factory of the reader's web view clients.
 */
class WebViewClientFactorySetup extends ServiceRegistration {

    WebViewClientFactorySetup() {
        super(WebViewClientFactory.class);
    }

    @Override
    public Object create(MailApplication application) {
        return new WebViewClientFactoryImpl();
    }
}
