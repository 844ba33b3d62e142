/*
 * Host callbacks for the loading state and the logout link on PIN screens.
 */
package ru.pelraro.fragments.settings.pin;

interface PinActionListener {
    void onLoadingChanged(boolean loading);

    void onLogoutClick();
}
