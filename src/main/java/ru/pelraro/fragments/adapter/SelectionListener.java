/*
 * Callback pair reporting that an item, given by its int id, was selected or deselected.
 */
package ru.pelraro.fragments.adapter;

public interface SelectionListener {

	void onItemSelected(int id);

	void onItemDeselected(int id);

}
