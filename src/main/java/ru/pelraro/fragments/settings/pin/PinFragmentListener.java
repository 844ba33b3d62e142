/*
 * Callback through which a PIN fragment is reported as selected.
 */
package ru.pelraro.fragments.settings.pin;

interface PinFragmentListener {

    void onFragmentSelected(PinBaseFragment fragment);
}
