package ru.pelraro;

import gmail.google.mail.app.R;

/**
 * Gives the application context the app's theme, so views and dialogs made from it look like the
 * screens.
 */
class ThemeSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        application.setTheme(R.style.Mail_Theme);
    }
}
