package ru.pelraro.auth;

/**
 * Told which mail service the user picked to sign in with.
 */
public interface ServiceResultListener {

    /**
     * @param position the row of the service in the list
     */
    void onServiceSelected(EmailServiceResources.MailServiceResources service, int position);
}
