package ru.pelraro.registration.ui;

/**
 * Told whether the phone typed so far has a valid length.
 */
public interface PhoneTextLengthChanged {
    void onPhoneValidationChanged(boolean valid);
}
