package ru.pelraro;

import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherPushListener;
import ru.pelraro.util.push.NotificationPushListener;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushTokenChecker;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.push.SendSettingsIfRegisteredListener;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Registers the push transport and its updater, and wires the listeners: on registration the
 * settings are sent, the token check is scheduled and the availability is shown; a received
 * message is prefetched and notified.
 */
class PushTransportSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        PushMessagesTransport transport = AppConstants.pushFactory.createTransport(application);
        transport.addRegistrationListener(new SendSettingsIfRegisteredListener(application));
        transport.addRegistrationListener(new PushTokenChecker.RegistrationListener(application, transport));
        transport.addRegistrationListener(new ShowNotificationTask.GcmAvailableStatusListener(application));
        transport.addMessageListener(new PrefetcherPushListener(application));
        transport.addMessageListener(new NotificationPushListener(application));
        application.getLocator().register(PushMessagesTransport.class, transport);
        application.getLocator().register(PushUpdater.class, AppConstants.pushFactory.createUpdater(application, transport));
    }
}
