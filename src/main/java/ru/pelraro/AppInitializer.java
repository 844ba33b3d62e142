package ru.pelraro;

/**
 * An initializer whose work is done in {@link #configure(MailApplication)}; subclasses that must
 * prepare something first override {@link #initialize(MailApplication)} and call super.
 */
public abstract class AppInitializer implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        configure(application);
    }

    public abstract void configure(MailApplication application);
}
