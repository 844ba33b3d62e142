/*
 * Adds fingerprint unlock to the first PIN check screen, leaving PIN entry and checking to
 * ValidatePinFragment. A FingerprintController owns the fingerprint button and calls back through
 * the FingerprintListener methods. The listener is set in onAttach and cleared in onDetach.
 * Permission is requested on every onResume, and stopFingerprint is called on every onPause.
 * Success goes through the same onPinSuccess path as a valid PIN.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ui.RequestCode;

public class FingerprintValidatePinFragment extends ValidatePinFragment implements FingerprintListener {

    /**
     * Lives as long as the fragment; onViewCreated gives it the fingerprint button.
     */
    private FingerprintController fingerprintHelper = new FingerprintController();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The int code is converted with RequestCode.from before it reaches the controller.
        fingerprintHelper.onPermissionResult(getActivity(), RequestCode.from(requestCode), permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View fingerprintButton = view.findViewById(R.id.fingerprint_button);
        fingerprintHelper.setView(fingerprintButton);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fingerprintHelper.setListener(FingerprintValidatePinFragment.this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fingerprintHelper.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested on each resume, so returning to the screen asks again.
        fingerprintHelper.requestFingerprintPermission(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintHelper.stopFingerprint();
    }

    @Override
    public void onSuccess() {
        getPinListener().onReset();
        // Resets the PIN listener before completing as if the PIN were valid.
        onPinSuccess();
    }

    @Analytics
    @Override
    public void onFailure() {
        fingerprintHelper.showSnackbar(getActivity(), getResources().getString(R.string.pin_fingerptint_auth_fail));
        final ContextWrapper contextWrapper;
        // Logging needs an attached activity; when the fragment is not added, the
        // NullContextWrapper branch skips the event.
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Result", String.valueOf("Failed"));
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("PinEnter_Action", params);
        }
    }

    @Override
    public void onError() {
        // Delegates the too-many-attempts message to the controller.
        fingerprintHelper.showTooManyAttempts(getActivity());
    }
}
