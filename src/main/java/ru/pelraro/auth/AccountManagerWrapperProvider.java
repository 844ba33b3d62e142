package ru.pelraro.auth;

/**
 * Gives access to the application's account manager wrapper.
 */
public interface AccountManagerWrapperProvider {

    AccountManagerFacade getAccountManagerWrapper();
}
