/*
 * Builds the full ordered set of application initializers. Each package-private factory method
 * returns one new initializer, and allSetups calls each of the 30 factories once and collects the
 * results in a LinkedHashSet. Iterating the returned set therefore visits them in exactly the
 * order they are added. Each instance comes from its own non-final method, so a subclass in this
 * package can replace one initializer and keep the order.
 */
package ru.pelraro;

import java.util.LinkedHashSet;
import java.util.Set;

public class SetUpRegistry {

    MailApplication.ApplicationInitializer createAnalyticsSetup() {
        return new AnalyticsSetup();
    }

    MailApplication.ApplicationInitializer createThemeSetup() {
        return new ThemeSetup();
    }

    MailApplication.ApplicationInitializer createImageLoaderSetup() {
        return new ImageLoaderSetup();
    }

    MailApplication.ApplicationInitializer createConfigurationSetup() {
        return new ConfigurationSetup();
    }

    MailApplication.ApplicationInitializer createAccountManagerSetup() {
        return new AccountManagerSetup();
    }

    MailApplication.ApplicationInitializer createLogSetup() {
        return new LogSetup();
    }

    MailApplication.ApplicationInitializer createLicenceSetup() {
        // LicenceSetup is a LazyServiceRegistration keyed by MailApplication.LicenceHolder rather
        // than a plain initializer.
        return new LicenceSetup();
    }

    MailApplication.ApplicationInitializer createShrinkAlarmSetup() {
        return new ShrinkAlarmSetup();
    }

    MailApplication.ApplicationInitializer createHockeyAppSetup() {
        // HockeyAppSetup also stores its CrashReportListener on the application.
        return new HockeyAppSetup();
    }

    MailApplication.ApplicationInitializer createGcmNetworkSetup() {
        return new GcmNetworkSetup();
    }

    MailApplication.ApplicationInitializer createCommonDataManagerSetup() {
        // Its create also installs MailResources on the application and registers the data manager
        // with the lifecycle handler, so it changes application state beyond the service it
        // returns.
        return new CommonDataManagerSetup();
    }

    MailApplication.ApplicationInitializer createNotificationSetup() {
        return new NotificationSetup();
    }

    MailApplication.ApplicationInitializer createSnippetSizeSetup() {
        return new SnippetSizeSetup();
    }

    MailApplication.ApplicationInitializer createActivityTrackerSetup() {
        // Building the tracker through this setup also registers it for activity lifecycle
        // callbacks on the application.
        return new ActivityTrackerSetup();
    }

    MailApplication.ApplicationInitializer createAppUpgradeMigration() {
        return new AppUpgradeMigration();
    }

    MailApplication.ApplicationInitializer createPermissionHistorySetup() {
        // PermissionHistorySetup does its work in initialize and stores its result directly on the
        // application.
        return new PermissionHistorySetup();
    }

    MailApplication.ApplicationInitializer createTimeProviderSetup() {
        return new TimeProviderSetup();
    }

    MailApplication.ApplicationInitializer createExperimentSetup() {
        return new SetUpExperiment();
    }

    MailApplication.ApplicationInitializer createExceptionHandlerSetup() {
        return new ExceptionHandlerSetup();
    }

    MailApplication.ApplicationInitializer createVerificationSetup() {
        return new VerificationSetup();
    }

    MailApplication.ApplicationInitializer createFacebookSdkSetup() {
        // SetUpFacebookSdk installs its own thread pool before it initializes the SDK.
        return new SetUpFacebookSdk();
    }

    MailApplication.ApplicationInitializer createStrictModeSetup() {
        return new StrictModeSetup();
    }

    MailApplication.ApplicationInitializer createResourceObserverSetup() {
        return new ResourceObserverSetup();
    }

    MailApplication.ApplicationInitializer createAdsSetup() {
        return new AdsSetup();
    }

    MailApplication.ApplicationInitializer createMailUtilSetup() {
        return new MailUtilSetup();
    }

    MailApplication.ApplicationInitializer createLocatorSetup() {
        // LocatorSetup registers StartupComponent in the locator during initialize and starts it
        // during configure.
        return new LocatorSetup();
    }

    MailApplication.ApplicationInitializer createUtilSetup() {
        return new UtilSetup();
    }

    MailApplication.ApplicationInitializer createWebViewClientFactorySetup() {
        return new WebViewClientFactorySetup();
    }

    MailApplication.ApplicationInitializer createCompatVectorSetup() {
        return new CompatVectorSetup();
    }

    MailApplication.ApplicationInitializer createPushTransportSetup() {
        return new PushTransportSetup();
    }

    public Set<MailApplication.ApplicationInitializer> allSetups() {
        // LinkedHashSet keeps insertion order; a plain HashSet here would visit initializers in
        // hash order.
        Set<MailApplication.ApplicationInitializer> applicationInitializers = new LinkedHashSet<MailApplication.ApplicationInitializer>();
        // ExceptionHandlerSetup and StrictModeSetup are added before every other initializer and
        // CompatVectorSetup last, so reordering these lines changes each one's place in iteration.
        applicationInitializers.add(createExceptionHandlerSetup());
        applicationInitializers.add(createStrictModeSetup());
        applicationInitializers.add(createAnalyticsSetup());
        applicationInitializers.add(createThemeSetup());
        applicationInitializers.add(createFacebookSdkSetup());
        applicationInitializers.add(createImageLoaderSetup());
        applicationInitializers.add(createConfigurationSetup());
        applicationInitializers.add(createAccountManagerSetup());
        applicationInitializers.add(createLogSetup());
        applicationInitializers.add(createPushTransportSetup());
        applicationInitializers.add(createLicenceSetup());
        applicationInitializers.add(createShrinkAlarmSetup());
        applicationInitializers.add(createHockeyAppSetup());
        applicationInitializers.add(createGcmNetworkSetup());
        applicationInitializers.add(createCommonDataManagerSetup());
        applicationInitializers.add(createNotificationSetup());
        applicationInitializers.add(createSnippetSizeSetup());
        applicationInitializers.add(createActivityTrackerSetup());
        applicationInitializers.add(createPermissionHistorySetup());
        applicationInitializers.add(createTimeProviderSetup());
        applicationInitializers.add(createExperimentSetup());
        applicationInitializers.add(createAdsSetup());
        applicationInitializers.add(createVerificationSetup());
        applicationInitializers.add(createResourceObserverSetup());
        applicationInitializers.add(createMailUtilSetup());
        applicationInitializers.add(createLocatorSetup());
        applicationInitializers.add(createUtilSetup());
        applicationInitializers.add(createWebViewClientFactorySetup());
        applicationInitializers.add(createAppUpgradeMigration());
        applicationInitializers.add(createCompatVectorSetup());
        return applicationInitializers;
    }

}
