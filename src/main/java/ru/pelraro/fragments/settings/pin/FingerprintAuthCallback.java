/*
 * Forwards FingerprintManager results to a FingerprintListener: success goes to onSuccess, a
 * rejected finger to onFailure, and only the lockout error to onError. Without a listener, events
 * are dropped.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;

@SuppressLint("NewApi")
class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private FingerprintListener listener;

    public FingerprintAuthCallback() {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (listener != null) {
            listener.onFailure();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Every other error code, cancellation included, is ignored.
        if (listener != null && errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            listener.onError();
        }
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }
}
