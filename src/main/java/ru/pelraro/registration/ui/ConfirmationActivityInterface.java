package ru.pelraro.registration.ui;

/**
 * The screen that confirms a registration: told the mailbox the service registered.
 */
public interface ConfirmationActivityInterface {
    void onAccountRegistered(String login, AccountData data, String accountType);
}
