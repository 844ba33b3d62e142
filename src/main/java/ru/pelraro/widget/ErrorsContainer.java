/*
 * Collects error messages, shows them together, and clears them.
 */
package ru.pelraro.widget;

public interface ErrorsContainer {

	void clearErrors();

	void addError(String error);

	void showErrors();
}
