package ru.pelraro.fragments.settings.pin;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

/**
 * A PIN as the user typed it: the digits, compared by value.
 */
public class PinCode implements Serializable {

    private static final long serialVersionUID = -2310962467315386713L;

    @NonNull
    private final String mPin;

    public PinCode(@NonNull String pin) {
        mPin = pin;
    }

    /**
     * The digits as the keyboard collected them, in order; the list is copied, so later changes
     * to it do not change this PIN.
     */
    public PinCode(@NonNull List<Character> digits) {
        StringBuilder builder = new StringBuilder(digits.size());
        for (Character digit : digits) {
            builder.append(digit.charValue());
        }
        mPin = builder.toString();
    }

    @NonNull
    public String getPin() {
        return mPin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return mPin.equals(((PinCode) o).mPin);
    }

    @Override
    public int hashCode() {
        return mPin.hashCode();
    }
}
