package ru.pelraro.fragments.settings.pin;

import android.support.annotation.NonNull;

import java.io.Serializable;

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
