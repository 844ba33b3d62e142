/*
 * Callback that receives the new checked state whenever a toggle changes.
 */
package ru.pelraro.fragments.adapter;

public interface ToggleListener {
	void onToggled(boolean isChecked);
}
