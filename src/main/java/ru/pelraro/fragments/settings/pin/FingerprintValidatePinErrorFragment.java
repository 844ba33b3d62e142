/*
 * Adds fingerprint unlock to the retry screen shown after a wrong PIN, while the inherited code
 * still checks PINs and counts attempts. A FingerprintController drives the fingerprint button and
 * reports back through the FingerprintListener callbacks implemented here. The controller gets
 * this fragment as listener in onAttach and loses it in onDetach. It asks for permission in
 * onResume and has stopFingerprint called in onPause. A recognised finger ends the screen like a
 * correct PIN; a rejected one shows a snackbar and may log an analytics event.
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

public class FingerprintValidatePinErrorFragment extends ValidatePinErrorFragment implements FingerprintListener {

    /**
     * One controller per fragment, created with the fragment so it already exists when onAttach
     * and onViewCreated hand it the listener and the button.
     */
    private FingerprintController fingerprintHelper = new FingerprintController();

    /**
     * Uses the extra_enter_count key that the inherited onCreate reads, so the attempt count
     * carries over. Example: createFingerprintFragment(2) yields enterCount 2 once onCreate has
     * run.
     */
    public static PinBaseFragment createFingerprintFragment(int enterCount) {
        PinBaseFragment fragment = new FingerprintValidatePinErrorFragment();
        Bundle args = new Bundle();
        args.putInt("extra_enter_count", enterCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The int code is converted with RequestCode.from before it reaches the controller
        // together with the permissions and grant results.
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
        fingerprintHelper.setListener(FingerprintValidatePinErrorFragment.this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the controller holds no reference to a fragment that has left its
        // activity.
        fingerprintHelper.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        fingerprintHelper.requestFingerprintPermission(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintHelper.stopFingerprint();
    }

    @Override
    public void onSuccess() {
        // Resets the PIN listener first, then finishes through the same onPinSuccess path a valid
        // PIN takes.
        getPinListener().onReset();
        onPinSuccess();
    }

    @Analytics
    @Override
    public void onFailure() {
        fingerprintHelper.showSnackbar(getActivity(), getResources().getString(R.string.pin_fingerptint_auth_fail));
        final ContextWrapper contextWrapper;
        // The event is logged only while the fragment is added; otherwise a NullContextWrapper is
        // chosen and the instanceof test below skips logging.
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
        // Too many failed scans are reported by the controller; no analytics event is sent for
        // this case.
        fingerprintHelper.showTooManyAttempts(getActivity());
    }
}
