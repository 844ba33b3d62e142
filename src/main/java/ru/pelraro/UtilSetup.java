package ru.pelraro;

import ru.pelraro.util.ConnectionHelper;

/**
 * Sets up the process's HTTP connections (the response cache) at start, for services as well as
 * screens.
 */
class UtilSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        ConnectionHelper.from(application).init();
    }
}
