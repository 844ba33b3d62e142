/*
 * First PIN check screen: it hides the title, reports loading false to the validation listener and
 * sends each entered PIN to checkPin2.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

public class ValidatePinFragment extends PinBaseFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        hideTitle();
        getValidationListener().onLoadingChanged(false);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin2(pin);
    }

    @Override
    protected void onCheckResult(CheckPinStatus status) {
        super.onCheckResult(status);
        if (status.equals(CheckPinStatus.VALID)) {
            ProtectionSettingsActivity.onPinValidated(getContext());onPinSuccess();
        } else if (status.equals(CheckPinStatus.ERROR)) {
            onPinFailure();
        } else {
            // Any status other than VALID or ERROR opens the retry screen with a count of 0,
            // through the factory so the fingerprint setting is respected.
            notifyPresenter(PinFragmentFactory.createPinFragmentWithCount(getContext(), 0));
        }
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_FRAGMENT";
    }
}
