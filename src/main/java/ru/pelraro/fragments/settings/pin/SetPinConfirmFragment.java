/*
 * Second step of setting a new PIN: the user types it again and it is compared with the first
 * entry passed in the arguments. On a match a SavePinEvent is posted and a progress indicator is
 * shown. When the save command completes, the event calls back so the fragment hides progress and
 * finishes with onPinSuccess. On a mismatch the presenter receives a SetPinErrorFragment.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

public class SetPinConfirmFragment extends PinBaseFragment {

    /**
     * The PIN to compare against: set from the arguments in onCreate and replaced from saved state
     * after the fragment is recreated.
     */
    private PinCode firstPin;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String pin = getArguments().getString("extra_entered_first_pin_code");
            // An empty or missing argument leaves firstPin unset.
            if (!TextUtils.isEmpty(pin)) {
                firstPin = new PinCode(pin);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(R.string.reenter_pin);
        setErrorVisibility(View.INVISIBLE);
        // Runs after onCreate, so a PIN saved in the instance state overrides the one from the
        // arguments.
        restoreState(savedInstanceState);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String pin = savedInstanceState.getString("extra_entered_first_pin_code");
            firstPin = new PinCode(pin);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the arguments, so restoreState can read it back.
        outState.putString("extra_entered_first_pin_code", firstPin.getPin());
    }

    @Override
    public void onPinEntered(PinCode pin) {
        // PinCode.equals decides the match; only a match leads to saving.
        if (firstPin.equals(pin)) {
            savePin2(pin);
        } else {
            notifyPresenter(SetPinErrorFragment.createConfirmErrorFragment(firstPin));
        }
    }

    private void savePin2(PinCode pin) {
        postAccessEvent(new SavePinEvent(this, pin));
        // Progress stays visible until SavePinEvent.onComplete calls onSuccess.
        setProgressVisible(true);
    }

    private void onSuccess() {
        setProgressVisible(false);
        super.onPinSuccess();
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_CONFIRM_FRAGMENT";
    }

    public static PinBaseFragment createConfirmFragment(PinCode pin) {
        PinBaseFragment fragment = new SetPinConfirmFragment();
        Bundle args = new Bundle();
        // This key is shared with onCreate, restoreState and onSaveInstanceState.
        args.putString("extra_entered_first_pin_code", pin.getPin());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A static nested class keeps no hidden reference to the fragment; the fragment is handed to
     * FragmentAccessEvent and comes back as root in onComplete.
     */
    private static class SavePinEvent extends FragmentAccessEvent<SetPinConfirmFragment> {

        private static final long serialVersionUID = 343423575267236653L;

        private final PinCode mPin;

        protected SavePinEvent(SetPinConfirmFragment fragment, PinCode pin) {
            super(fragment);
            mPin = pin;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Passes itself as the callback to savePin, which is how onComplete gets invoked.
            getDataManagerOrThrow().savePin(mPin, this);
        }

        @Override
        public void onComplete(SetPinConfirmFragment root, BaseCommand command) {
            root.onSuccess();
        }
    }
}
