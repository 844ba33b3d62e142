package ru.pelraro;

import android.support.v7.app.AppCompatDelegate;

/**
 * Lets vector drawables be used from resources (selectors, compound drawables) on all versions.
 */
class CompatVectorSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
