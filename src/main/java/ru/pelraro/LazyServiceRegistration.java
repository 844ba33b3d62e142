package ru.pelraro;

/**
 * An initializer that registers its service in the application's Locator lazily: {@link
 * #create(MailApplication)} runs on the first lookup of the key, once.
 */
public abstract class LazyServiceRegistration extends ServiceRegistration {

    protected LazyServiceRegistration(Class<?> key) {
        super(key);
    }

    @Override
    public void initialize(final MailApplication application) {
        application.getLocator().registerLazy(getKey(), new Locator.ServiceFactory() {
            @Override
            public Object create() {
                return LazyServiceRegistration.this.create(application);
            }
        });
    }
}
