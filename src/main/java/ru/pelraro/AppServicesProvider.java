package ru.pelraro;

import ru.pelraro.analytics.AnalyticsLoggerProvider;
import ru.pelraro.auth.AccountManagerWrapperProvider;

/**
 * What the application hands to the rest of the app: the service locator, the account manager
 * wrapper and the analytics logger.
 */
public interface AppServicesProvider extends AccountManagerWrapperProvider, AnalyticsLoggerProvider {

    Locator getLocator();
}
