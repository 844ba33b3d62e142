package ru.pelraro;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import ru.pelraro.util.DateFormatter;

/**
 * Follows changes of the device configuration: a new locale makes the cached date formatters
 * be built again, so dates are written in the new language.
 */
class ConfigurationSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                DateFormatter.resetFormatters();
            }

            @Override
            public void onLowMemory() {
            }
        });
    }
}
