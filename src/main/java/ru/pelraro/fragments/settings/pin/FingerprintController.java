/*
 * Drives fingerprint unlock on a PIN screen. requestFingerprintPermission starts authentication at
 * once if USE_FINGERPRINT is granted and otherwise requests it; the activity must then pass the
 * permission result to onPermissionResult to continue. Authentication starts only when
 * FingerprintHelper reports enrolled fingerprints. It then shows the fingerprint button and sends
 * results through the shared callback to the listener given to setListener. setView must be called
 * first, because the button is looked up in that view.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.View;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class FingerprintController {
    private FingerprintHelper helper = new FingerprintHelper();
    private View view;
    private FingerprintAuthCallback callback = new FingerprintAuthCallback();

    public void onPermissionResult(Activity activity, RequestCode requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, so the request is expected to carry the
        // fingerprint permission alone.
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startFingerprint(activity);
        }
    }

    protected void setupFingerprintButton(final Activity activity) {
        View fingerprintButton = view.findViewById(R.id.fingerprint_button);
        fingerprintButton.setVisibility(View.VISIBLE);
        // Authentication is already running, so a tap on the button only shows a hint to use the
        // sensor.
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnackbar(activity, activity.getResources().getString(R.string.pin_fingerptint_sensor));
            }
        });
    }

    public void showTooManyAttempts(Activity activity) {
        // Hides the button after a lockout, leaving only the keypad.
        view.findViewById(R.id.fingerprint_button).setVisibility(View.GONE);
        showSnackbar(activity, activity.getString(R.string.fingerprint_to_many_attempts));
    }

    public void showSnackbar(Activity activity, String text) {
        // Anchored to the activity's content view rather than to the PIN view.
        Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
    }

    public void requestFingerprintPermission(Activity activity) {
        if (Permission.USE_FINGERPRINT.isGranted(activity)) {
            startFingerprint(activity);
        } else {
            Permission.USE_FINGERPRINT.request(activity, RequestCode.GET_FINGERPRINT_PERMISSION);
        }
    }

    private void startFingerprint(Activity activity) {
        if (FingerprintHelper.isFingerprintAvailable(activity)) {
            setupFingerprintButton(activity);
            // Each start creates a new cancellation signal in the helper, and stopFingerprint
            // cancels the latest one.
            helper.startAuthentication(activity, callback);
        }
    }

    public void stopFingerprint() {
        helper.cancel();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setListener(FingerprintListener listener) {
        callback.setListener(listener);
    }

    public void setView(View view) {
        this.view = view;
    }
}
