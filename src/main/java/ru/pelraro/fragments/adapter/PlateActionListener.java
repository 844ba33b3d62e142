/*
 * Callbacks for skipping a plate, its two actions, plus-one clicks and toggling.
 */
package ru.pelraro.fragments.adapter;

import com.google.android.gms.plus.PlusOneButton;

public interface PlateActionListener extends PlusOneButton.OnPlusOneClickListener, ToggleListener {
    void skipPlate();

    void actionOne();

    void actionTwo();
}
