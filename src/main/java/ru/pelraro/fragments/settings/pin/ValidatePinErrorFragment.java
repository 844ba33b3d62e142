/*
 * Re-asks for the PIN after a wrong entry and counts the failures. Each further wrong PIN replaces
 * this screen with a new one carrying the raised count, until the count reaches 4 and the overflow
 * screen takes over. A valid PIN marks validation done and completes.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import gmail.google.mail.app.R;

public class ValidatePinErrorFragment extends PinBaseFragment {

    /**
     * Wrong entries made so far on retry screens. onCreate reads it from the arguments;
     * onViewCreated reads it from saved state, and since it runs later, the saved value wins.
     */
    private int enterCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            enterCount = getArguments().getInt("extra_enter_count");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitleError(R.string.error_incorrect_pin);
        getValidationListener().onLoadingChanged(true);
        if (savedInstanceState != null) {
            enterCount = savedInstanceState.getInt("extra_enter_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_enter_count", enterCount);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin2(pin);
    }

    @Override
    protected void onCheckResult(CheckPinStatus status) {
        super.onCheckResult(status);
        if (status.equals(CheckPinStatus.VALID)) {
            ProtectionSettingsActivity.onPinValidated(getContext());
            onPinSuccess();
        } else if (status.equals(CheckPinStatus.ERROR)) {
            // ERROR ends in onPinFailure and leaves the count as it is.
            onPinFailure();
        } else {
            // Trace: ValidatePinFragment sends count 0 after the first wrong PIN. Wrong entries
            // here raise it to 1, 2, 3 and then 4, so the fifth wrong PIN overall resets the
            // overflow timer and shows the overflow screen.
            if(++enterCount == 4) {
                ValidatePinOverflowErrorFragment.resetTimer(getContext(), getAccessor());
                notifyPresenter(ValidatePinOverflowErrorFragment.newInstance());
            } else {
                // Goes through the factory so the fingerprint variant is used when fingerprint is
                // enabled.
                notifyPresenter(PinFragmentFactory.createPinFragmentWithCount(getContext(), enterCount));
            }
        }
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_FRAGMENT";
    }

    protected static PinBaseFragment createWithEnterCount(int enterCount) {
        PinBaseFragment fragment = new ValidatePinErrorFragment();
        Bundle args = new Bundle();
        args.putInt("extra_enter_count", enterCount);
        fragment.setArguments(args);
        return fragment;
    }
}
