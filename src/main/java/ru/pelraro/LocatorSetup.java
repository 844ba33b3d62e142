/*
 * Registers a StartupComponent in the application's locator during initialize, before delegating
 * to super.initialize; configure later looks up that same instance by class and starts it.
 */
package ru.pelraro;

public class LocatorSetup extends AppInitializer {
    @Override
    public void initialize(MailApplication mailApplication) {
        mailApplication.getLocator().register(StartupComponent.class, new StartupComponent(mailApplication));
        super.initialize(mailApplication);
    }

    @Override
    public void configure(MailApplication mailApplication) {
        mailApplication.getLocator().locate(StartupComponent.class).start();
    }

}
