package ru.pelraro;

import ru.pelraro.util.DateFormatter;

/**
 * Makes the date formatting start from the device's time zone as it is now; later changes reach
 * it through TimeZoneChangedReceiver.
 */
class TimeProviderSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        DateFormatter.resetTimeZone();
        DateFormatter.resetFormatters();
    }
}
