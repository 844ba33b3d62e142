/*
 * Callback told when the selected filter changes, with its new int value.
 */
package ru.pelraro.fragments.mailbox;

public interface FilterListener {

	void onFilterChanged(int newFilter);
}
