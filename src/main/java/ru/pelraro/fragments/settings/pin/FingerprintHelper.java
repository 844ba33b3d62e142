/*
 * Wraps FingerprintManager: it checks whether fingerprints are enrolled on API 23 or later, starts
 * authentication, and cancels it through the CancellationSignal it holds.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import ru.pelraro.fragments.utils.BaseRequest;

public class FingerprintHelper {
    private CancellationSignal cancellationSignal;

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    public static boolean isFingerprintAvailable(Context context) {
        // The API-level check comes first and short-circuits, so FingerprintManager is never
        // fetched below API 23. onErrorReturn(false) supplies the result used when load fails.
        return new BaseRequest<Boolean, Context>(context) {
            @Override
            protected Boolean load(Context condition) {
                return isMarshmallowOrLater() && getFingerprintManager(condition).hasEnrolledFingerprints();
            }
        }.onErrorReturn(false).get();
    }

    @SuppressLint("NewApi")
    private static FingerprintManager getFingerprintManager(Context context) {
        return context.getSystemService(FingerprintManager.class);
    }



    @SuppressLint({"NewApi", "MissingPermission"})
    void startAuthentication(Context context, FingerprintManager.AuthenticationCallback callback) {
        cancellationSignal = new CancellationSignal();
        // Passes no crypto object, flags 0 and no handler. The signal is kept so that cancel can
        // stop this request.
        getFingerprintManager(context).authenticate(null, cancellationSignal, 0, callback, null);
    }

    @SuppressLint("NewApi")
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared so that a second cancel, or a cancel before any start, does nothing.
            cancellationSignal = null;
        }
    }
}
