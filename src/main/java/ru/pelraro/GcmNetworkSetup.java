/*
 * Lazily provides the MailGcmNetworkManager service; create builds a new manager bound to the
 * application on each call and does no other setup.
 */
package ru.pelraro;

import ru.pelraro.mailbox.content.MailGcmNetworkManager;

public class GcmNetworkSetup extends LazyServiceRegistration {
    protected GcmNetworkSetup() {
        super(MailGcmNetworkManager.class);
    }

    @Override
    public Object create(MailApplication application) {
        return createGcmNetworkManager(application);
    }

    public MailGcmNetworkManager createGcmNetworkManager(MailApplication application) {
        return new MailGcmNetworkManager(application);
    }
}
