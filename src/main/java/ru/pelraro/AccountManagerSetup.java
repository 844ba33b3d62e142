package ru.pelraro;

/**
 * Gives the application its account manager wrapper: the caching, serialized one.
 */
class AccountManagerSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        application.setAccountManagerWrapper(new SynchronizedAccountManagerWrapper(application));
    }
}
