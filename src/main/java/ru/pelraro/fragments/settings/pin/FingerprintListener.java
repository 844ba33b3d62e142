/*
 * Receives fingerprint results: success, a rejected finger, or lockout.
 */
package ru.pelraro.fragments.settings.pin;

public interface FingerprintListener {
    void onSuccess();
    void onFailure();
    void onError();
}
