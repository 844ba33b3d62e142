/*
 * First step of setting a new PIN: it shows the title with the error hidden and hands each entered
 * PIN to the confirm step.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import gmail.google.mail.app.R;

public class SetPinFragment extends PinBaseFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(R.string.enter_new_pin);
        setErrorVisibility(View.INVISIBLE);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        // The PIN travels to the next step in the confirm fragment's arguments; this fragment does
        // not store it.
        PinBaseFragment nextFragment = SetPinConfirmFragment.createConfirmFragment(pin);
        notifyPresenter(nextFragment);
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_FRAGMENT";
    }
}
