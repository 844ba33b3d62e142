/*
 * Shown after the two PIN entries differed. It inherits SetPinFragment's entry handling, so the
 * next PIN starts confirmation again, but it uses the enter_pin title and shows the mismatch
 * error.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import gmail.google.mail.app.R;

public class SetPinErrorFragment extends SetPinFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(R.string.enter_pin);
        showError(R.string.error_pin_not_equals);
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_CONFIRM_ERROR_FRAGMENT";
    }

    /**
     * Returns a new fragment without arguments; entry starts over as in SetPinFragment.
     */
    public static PinBaseFragment createConfirmErrorFragment(PinCode firstPin) {
        return new SetPinErrorFragment();
    }
}
