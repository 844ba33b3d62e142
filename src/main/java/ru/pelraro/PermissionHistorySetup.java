/*
 * At initialization, stores a new PermissionAccessHistoryImpl, built from the application, on that
 * same application.
 */
package ru.pelraro;

import ru.pelraro.mailbox.content.PermissionAccessHistoryImpl;

public class PermissionHistorySetup implements MailApplication.ApplicationInitializer {
    @Override
    public void initialize(MailApplication application) {
        application.setPermissionAccessHistory(new PermissionAccessHistoryImpl(application));
    }
}
