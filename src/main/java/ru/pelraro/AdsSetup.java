package ru.pelraro;

import gmail.google.mail.app.R;

import ru.pelraro.adman.AdmanInitializer;
import ru.pelraro.adman.cache.DatabaseHelper;

/**
 * When adman is enabled, starts it: its cache database, which the application keeps, and the
 * tracker of this application id, which reports the install once.
 */
class AdsSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(final MailApplication application) {
        if (application.getResources().getBoolean(R.bool.adman_enable)) {
            new AdmanInitializer(application, application.getPackageName(), AdmanInitializer.createTrackerConfig()) {
                @Override
                protected DatabaseHelper createDataBase() {
                    DatabaseHelper helper = super.createDataBase();
                    application.setAdmanDataBaseHelper(helper);
                    return helper;
                }
            };
        }
    }
}
