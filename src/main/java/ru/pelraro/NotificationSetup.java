package ru.pelraro;

import ru.pelraro.util.push.ShowNotificationTask;

/**
 * At start, draws the mail notifications again from the stored pushes, so the notification bar
 * matches them after the process was restarted.
 */
class NotificationSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        ShowNotificationTask.refreshNotifications(application);
    }
}
