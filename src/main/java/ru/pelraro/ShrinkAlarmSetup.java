package ru.pelraro;

import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;

/**
 * Gives the application the receiver of the database shrink alarm, which enableShrinkScheduler
 * and disableShrinkScheduler switch.
 */
class ShrinkAlarmSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        application.setShrinkAlarmReceiver(new ShrinkAlarmReceiver(application));
    }
}
