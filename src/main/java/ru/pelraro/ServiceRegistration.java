package ru.pelraro;

/**
 * An initializer that creates a service at once and registers it in the application's Locator
 * under the key given to the constructor.
 */
public abstract class ServiceRegistration implements MailApplication.ApplicationInitializer {

    private final Class<?> mKey;

    protected ServiceRegistration(Class<?> key) {
        mKey = key;
    }

    protected Class<?> getKey() {
        return mKey;
    }

    @Override
    public void initialize(MailApplication application) {
        application.getLocator().register(mKey, create(application));
    }

    public abstract Object create(MailApplication application);
}
