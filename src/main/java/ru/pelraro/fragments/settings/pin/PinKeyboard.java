/*
 * Collects up to four digits from ten buttons, each tagged with its own digit. Every accepted
 * press fires the extra listener, and the fourth press also fires the PIN listener with a PinCode.
 * Digits are not cleared after a full PIN, so further presses are ignored until deleteLast removes
 * one.
 */
package ru.pelraro.fragments.settings.pin;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class PinKeyboard implements View.OnClickListener {

    private List<Character> digits = new ArrayList<>();
    private View.OnClickListener extraClickListener;
    private PinEnteredListener pinListener;

    PinKeyboard(View rootView, int[] ids) {
        // ids needs at least ten entries. Position i becomes digit i, so ids[7] gets the tag '7'.
        for (int i = 0; i < 10; i++) {
            View view = rootView.findViewById(ids[i]);
            view.setTag(Character.forDigit(i, 10));
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        char digit = (Character) v.getTag();
        // Presses beyond four digits are dropped without calling any listener.
        if (digits.size() < 4) {
            digits.add(digit);
            if (extraClickListener != null) {
                extraClickListener.onClick(v);
            }
            if (digits.size() == 4) {
                // pinListener must be set before the fourth digit arrives.
                pinListener.onPinEntered(new PinCode(digits));
            }
        }
    }

    public void deleteLast() {
        if (digits.size() > 0) {
            digits.remove(digits.size() - 1);
        }
    }

    public void setExtraClickListener(View.OnClickListener listener) {
        extraClickListener = listener;
    }

    public void setPinListener(PinEnteredListener listener) {
        pinListener = listener;
    }

    interface PinEnteredListener {
        void onPinEntered(PinCode pinCode);
    }

    public String getPin() {
        StringBuilder builder = new StringBuilder();
        for (Character c : digits) {
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Appends to the digits already held without clearing them.
     */
    public void restorePin(String pin) {
        for (int i = 0; i < pin.length(); i++) {
            digits.add(pin.charAt(i));
        }
    }
}
